package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.generator.base.api.GeneratorConstants;
import de.vw.exam.server.generator.base.api.GeneratorStartupMode;
import de.vw.exam.server.generator.base.api.jmx.SubGeneratorInfo;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.generator.base.view.LoginException;
import de.vw.exam.server.shared.common.exception.IncompatibleSchemaVersionException;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.ecore.xml.FastXMLProcessor;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.EJB;
import javax.ejb.EJBException;
import javax.ejb.LocalBean;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.OptimisticLockException;

import org.eclipse.emf.ecore.EPackage;
import org.hibernate.StaleObjectStateException;

@Singleton
@Startup
@LocalBean
public class GeneratorLifecycleController {

	private static final ExamLogger LOGGER = ExamLogger.getLogger(GeneratorLifecycleController.class);

	@EJB
	private GeneratorManager generatorManager;
	@EJB
	private RebuildAllHost rebuildAllHost;
	@EJB
	private ChangeLogEntryCleaner changeLogEntryCleaner;
	@EJB
	private ChangeLogEntryTrigger changeLogEntryTrigger;
	@EJB
	private MissionTrigger missionTrigger;

	/**
	 * Initializes the EXAM Generator. During the startup sequence, the following actions are performed:
	 * <ul>
	 * <li>The EMF packages of the fast XML processor are registered.</li>
	 * <li>It is checked that at least one sub generator is deployed; otherwise the initialization is aborted.</li>
	 * <li>The rebuild-all host is initialized.</li>
	 * <li>The startup mode is determined from a system property.</li>
	 * <li>Unless the startup mode is NO_RESET, the generator is started for every model.</li>
	 * <li>The change log entry trigger, the mission trigger and the change log entry cleaner are initialized.</li>
	 * </ul>
	 */
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	@PostConstruct
	public void init() {
		LOGGER.info(LogCode.INFO_GENERATOR_LIFECYCLE_CONTROLLER_INIT, "EXAM Generator initializing...");

		// Registers the fast XML processor's EMF packages in the global registry first, so they
		// are available before any model is started below.
		EPackage.Registry.INSTANCE.putAll(FastXMLProcessor.INSTANCE);

		SubGeneratorInfo[] deployedSubGens = generatorManager.getAllDeployedSubGenerators();
		// With no sub generator deployed, the exception leaves @PostConstruct, so the container
		// does not create this singleton and none of the triggers below are initialized.
		if (deployedSubGens.length == 0) {
			String errMsg = "There is no SubGenerator deployed." + " Abort EXAM Generator initializing now."
					+ " Please deploy the SubGenerators first and try again.";
			LOGGER.error(LogCode.ERR_GENERATOR_LIFECYCLE_CONTROLLER_INTERMAL, null, errMsg, (Object[]) null);
			throw new IllegalStateException(errMsg);
		}

		rebuildAllHost.init();
		LOGGER.info(LogCode.INFO_REBUILD_ALL_HOST_INIT, "EXAM Generator initializing incremental operation...");

		// determine the startup mode from the system property
		String generatorStartupModeStr = System.getProperty("de.vw.exam.server.generator.base.startupMode",
				GeneratorConstants.DEFAULT_GENERATOR_STARTUP_MODE.name());
		LOGGER.info(LogCode.INFO_GENERATOR_LIFECYCLE_CONTROLLER_STARTUP_MODE, "Generator starting in mode \"%s\"",
				generatorStartupModeStr);
		boolean doReset;
		GeneratorStartupMode generatorStartupMode = GeneratorStartupMode.fromString(generatorStartupModeStr);
		// Any mode other than NO_RESET resets.
		switch (generatorStartupMode) {
		case NORMAL:
			doReset = true;
			break;
		case NO_RESET:
			doReset = false;
			break;
		default:
			doReset = true;
		}

		// Now start up generator for all models individually, but the chance is that we might get an exception.
		String[] modelIds = generatorManager.getAllModelIds();
		for (String modelId : modelIds) {
			try {
				// In NO_RESET mode the loop does nothing for any model, but the triggers below are
				// still initialized.
				if (doReset) {
					generatorManager.startGeneratorForModel(modelId);
				}

			} catch (EJBException | LoginException | InvalidUserException | IncompatibleSchemaVersionException e) {
				// An EJBException that does not wrap a LoginException is rethrown. This ends
				// initialization for all remaining models and skips the trigger setup.
				// Login-related failures stop only this model and the loop goes on.
				if (e instanceof EJBException && !(e.getCause() instanceof LoginException)) {
					LOGGER.error(LogCode.WARN_GENERATOR_LIFECYCLE_CONTROLLER_LOGIN, e, "Uncaught severe EJBException for model %s.", modelId);
					throw e;
				}
				// stop the generator for this model
				generatorManager.stopGeneratorForModels(new String[] { modelId });
				LOGGER.warn(LogCode.WARN_GENERATOR_LIFECYCLE_CONTROLLER_LOGIN, e,
						"Error resetting ChangeLogEntries and Missions for model %s. Could not login to model.", modelId);
			} catch (OptimisticLockException | OptimisticLockingException | StaleObjectStateException e) {
				LOGGER.info(LogCode.INFO_GENERATOR_LIFECYCLE_CONTROLLER_WITHDRAW_FROM_INIT,
						"Withdrawing from Generator initialization for model %s due to concurrency.", modelId);
			} catch (RuntimeException e) {
				LOGGER.warn(LogCode.WARN_GENERATOR_LIFECYCLE_CONTROLLER_START_GENERATORS, e, "Error starting Generator for all models");
			}
		}

		// The triggers and the cleaner are only initialized after every model has been handled.
		changeLogEntryTrigger.init();
		missionTrigger.init();
		changeLogEntryCleaner.init();
		LOGGER.info(LogCode.INFO_GENERATOR_LIFECYCLE_CONTROLLER_INIT, "EXAM Generator initialization completed successfully.");
	}

	/**
	 * Deinitializes the EXAM Generator by stopping the generator for all models.
	 */
	@PreDestroy
	public void deinit() {
		LOGGER.info(LogCode.INFO_GENERATOR_LIFECYCLE_CONTROLLER_INIT, "EXAM Generator deinitializing...");

		generatorManager.stopGeneratorForAllModels();

		LOGGER.info(LogCode.INFO_GENERATOR_LIFECYCLE_CONTROLLER_INIT, "EXAM Generator deinitialization initiated.");
	}
}
