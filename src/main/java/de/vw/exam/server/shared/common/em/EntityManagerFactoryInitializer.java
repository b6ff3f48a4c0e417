/*
 * Opens one JTA EntityManagerFactory per model ID listed in the system property and keeps it in a
 * map. Init looks up each model's DataSource, builds the factory, then fills the database if it is
 * new; a model that fails any of these steps is logged and left out, which makes its factory read
 * as null later. findCurrentEntityManager and createEntityManager share EntityManagers through the
 * TransactionSynchronizationRegistry, stored under a per-model key, so at most one is bound per
 * model and transaction. Close shuts every factory.
 */
package de.vw.exam.server.shared.common.em;

import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.server.shared.common.log.ILogCode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.sql.DataSource;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * Creates one EntityManagerFactory per configured model, on the model's DataSource resource (named like the model),
 * with the tables made or updated by Hibernate. A new model gets the data of {@link #NEW_MODEL_DATA}.
 * The model IDs are configured in the system property {@link #MODEL_IDS_PROPERTY} (comma-separated).
 */
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@Local(EntityManagerFactoryInitializerLocal.class)
@EJB(name = EntityManagerFactoryInitializerLocal.GLOBAL_JNDI_NAME, beanInterface = EntityManagerFactoryInitializerLocal.class)
public class EntityManagerFactoryInitializer implements EntityManagerFactoryInitializerLocal {

	public static final String MODEL_IDS_PROPERTY = "de.vw.exam.server.modelIds";

	/** SQL statements, separated by ';', that fill the database of a new model. */
	static final String NEW_MODEL_DATA = "META-INF/exam-new-model.sql";

	private static final String PERSISTENCE_UNIT = "exam-model";

	private static final ExamLogger LOGGER = ExamLogger.getLogger(EntityManagerFactoryInitializer.class);

	private static final ILogCode LOG_CODE = () -> "EMF0001";

	/**
	 * Holds only models whose database opened in init; a missing key is how callers tell that a
	 * model is unavailable. Concurrent map because concurrency is bean-managed and no method
	 * locks.
	 */
	private final Map<String, EntityManagerFactory> entityManagerFactories = new ConcurrentHashMap<>();

	@Resource
	private TransactionSynchronizationRegistry transactionSynchronizationRegistry;

	@PostConstruct
	@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
	public void init() {
		for (String modelId : getAllModelIDs()) {
			try {
				// The resource name is the model ID itself; a missing resource raises
				// NamingException, caught below so the remaining models still open.
				DataSource dataSource = (DataSource) new InitialContext().lookup("openejb:Resource/" + modelId);
				Map<String, Object> properties = new HashMap<>();
				properties.put("javax.persistence.transactionType", "JTA");
				properties.put("javax.persistence.jtaDataSource", dataSource);
				// Built before fillNewModel runs, so the tables Hibernate makes or updates exist
				// when XM_VERSION_CONFIG is counted.
				EntityManagerFactory entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, properties);
				try {
					fillNewModel(dataSource, modelId);
				} catch (SQLException | IOException | RuntimeException e) {
					// A model that cannot be filled must not keep an open factory; the rethrow
					// reaches the outer catch, which logs it and skips the map put.
					entityManagerFactory.close();
					throw e;
				}
				entityManagerFactories.put(modelId, entityManagerFactory);
				LOGGER.info(LOG_CODE, "Opened the database of model %s.", modelId);
			} catch (NamingException | RuntimeException | SQLException | IOException e) {
				LOGGER.error(LOG_CODE, e, "The database of model %s is not available.", modelId);
			}
		}
	}

	@PreDestroy
	public void close() {
		for (EntityManagerFactory entityManagerFactory : entityManagerFactories.values()) {
			entityManagerFactory.close();
		}
		// Emptied so getEntityManagerFactory returns null for every model after shutdown.
		entityManagerFactories.clear();
	}

	@Override
	public Collection<String> getAllModelIDs() {
		List<String> modelIds = new ArrayList<>();
		// An unset property yields "" and so an empty list; " m1, ,m2" yields m1 and m2, blanks
		// being dropped and names trimmed.
		for (String modelId : System.getProperty(MODEL_IDS_PROPERTY, "").split(",")) {
			if (!modelId.trim().isEmpty()) {
				modelIds.add(modelId.trim());
			}
		}
		return modelIds;
	}

	@Override
	public EntityManagerFactory getEntityManagerFactory(String modelId) {
		return entityManagerFactories.get(modelId);
	}

	@Override
	public EntityManager findCurrentEntityManager(String modelId) {
		// Without a transaction the registry is not asked, since getResource is only valid inside
		// one; null then means "none bound".
		return transactionSynchronizationRegistry.getTransactionKey() == null ? null
				: (EntityManager) transactionSynchronizationRegistry.getResource(getResourceKey(modelId));
	}

	@Override
	public EntityManager createEntityManager(String modelId) {
		EntityManagerFactory entityManagerFactory = getEntityManagerFactory(modelId);
		if (entityManagerFactory == null) {
			throw new IllegalStateException("The database of model " + modelId + " is not available.");
		}
		if (transactionSynchronizationRegistry.getTransactionKey() == null) {
			throw new IllegalStateException("No transaction to work on model " + modelId + " in.");
		}
		// joins the current transaction; Hibernate closes it when the transaction completes
		EntityManager entityManager = entityManagerFactory.createEntityManager();
		// Binding under the model's key lets later findCurrentEntityManager calls in this
		// transaction return this instance instead of opening another.
		transactionSynchronizationRegistry.putResource(getResourceKey(modelId), entityManager);
		return entityManager;
	}

	private static String getResourceKey(String modelId) {
		// For model m1 the key is "javax.persistence.EntityManager:m1", giving each model its own
		// slot per transaction.
		return EntityManager.class.getName() + ":" + modelId;
	}

	/** Runs the statements of {@link #NEW_MODEL_DATA} on a model without any model configuration. */
	private static void fillNewModel(DataSource dataSource, String modelId) throws SQLException, IOException {
		try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement()) {
			// A model counts as new only while XM_VERSION_CONFIG has no rows, so a restart on a
			// filled database runs nothing.
			try (ResultSet resultSet = statement.executeQuery("SELECT COUNT(*) FROM XM_VERSION_CONFIG")) {
				resultSet.next();
				if (resultSet.getLong(1) > 0) {
					return;
				}
			}
			String data;
			try (InputStream in = EntityManagerFactoryInitializer.class.getClassLoader().getResourceAsStream(NEW_MODEL_DATA)) {
				data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// Text is cut at each ';' and blank pieces are skipped: "A;B;" runs A and then B,
			// ignoring the empty piece after the last ';'.
			for (String sql : data.split(";")) {
				if (!sql.trim().isEmpty()) {
					statement.executeUpdate(sql.trim());
				}
			}
			LOGGER.info(LOG_CODE, "Filled the new model %s with %s.", modelId, NEW_MODEL_DATA);
		}
	}
}
