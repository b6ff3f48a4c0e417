package de.vw.exam.shared.ecore.xml;

import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.impl.EPackageRegistryImpl;

/**
 * The EMF packages that the EXAM XML processing reads and writes, by namespace URI.
 * Packages register themselves here when they are initialized.
 */
public final class FastXMLProcessor {

	/** The registered packages. */
	public static final EPackage.Registry INSTANCE = new EPackageRegistryImpl();

	private FastXMLProcessor() {
	}
}
