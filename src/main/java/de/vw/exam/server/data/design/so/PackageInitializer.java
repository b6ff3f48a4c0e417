/*
 * Builds at runtime an EMF package with two enums, ElementKind and ChangeKind, whose literals
 * mirror XmElementKind and XmChangeKind. It then registers the package under NS_URI with the
 * shared FastXMLProcessor. Because init is synchronized and checks the static field first, the
 * package is built and registered once per class loader, however many callers invoke it.
 */
package de.vw.exam.server.data.design.so;

import de.vw.exam.server.data.design.po.types.XmChangeKind;
import de.vw.exam.server.data.design.po.types.XmElementKind;
import de.vw.exam.shared.ecore.xml.FastXMLProcessor;

import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcoreFactory;

/**
 * Initializes the EMF package of the design service objects and registers it for the XML processing.
 */
public final class PackageInitializer {

	/** Namespace URI of the design service object package. */
	public static final String NS_URI = "http://www.vw.de/exam/server/design/so";

	/**
	 * Set only after registration succeeds, so an init that throws leaves it null and a later call
	 * starts over.
	 */
	private static EPackage designPackage;

	private PackageInitializer() {
	}

	/** Creates and registers the package once. */
	public static synchronized void init() {
		if (designPackage == null) {
			EPackage ePackage = EcoreFactory.eINSTANCE.createEPackage();
			ePackage.setName("so");
			ePackage.setNsPrefix("so");
			ePackage.setNsURI(NS_URI);
			EEnum elementKind = createEnum(ePackage, "ElementKind");
			// Each literal gets the Java constant name and its display literal, for example
			// TEST_CASE with literal TestCase.
			for (XmElementKind kind : XmElementKind.values()) {
				addLiteral(elementKind, kind.getName(), kind.getLiteral());
			}
			EEnum changeKind = createEnum(ePackage, "ChangeKind");
			for (XmChangeKind kind : XmChangeKind.values()) {
				addLiteral(changeKind, kind.name(), kind.getLiteral());
			}
			// Registering before publishing the field means a non-null field always refers to a
			// registered package.
			FastXMLProcessor.INSTANCE.put(NS_URI, ePackage);
			designPackage = ePackage;
		}
	}

	private static EEnum createEnum(EPackage ePackage, String name) {
		EEnum eEnum = EcoreFactory.eINSTANCE.createEEnum();
		eEnum.setName(name);
		ePackage.getEClassifiers().add(eEnum);
		return eEnum;
	}

	private static void addLiteral(EEnum eEnum, String name, String literal) {
		EEnumLiteral eLiteral = EcoreFactory.eINSTANCE.createEEnumLiteral();
		eLiteral.setName(name);
		eLiteral.setLiteral(literal);
		// The value is the literal's position in the enum: the first one added gets 0, the next 1,
		// and so on, following Java declaration order.
		eLiteral.setValue(eEnum.getELiterals().size());
		eEnum.getELiterals().add(eLiteral);
	}
}
