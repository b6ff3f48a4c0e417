package de.vw.exam.server.bo.modelling.modelapi.api;

/**
 * Is told how many generator objects a reservation got, right after it (0 included).
 */
public interface IReserveGeneratorObjectListener {

	void generatorObjectsReserved(int numGeneratorObjects);
}
