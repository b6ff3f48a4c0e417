package de.vw.exam.server.generator.base.definitions;

/**
 * Property names set on generator messages; lookups must use these exact strings.
 */
public interface GeneratorMessagingConstants {

    /** Property for the model id. */
    static final String GENERATOR_MESSAGE_PROPERTY_MODEL = "modelID";
    /** Property for the number of objects. */
    static final String GENERATOR_MESSAGE_PROPERTY_NUM_OBJECTS = "numObjetcs";

}
