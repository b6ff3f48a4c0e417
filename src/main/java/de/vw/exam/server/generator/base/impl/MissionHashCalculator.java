package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.IMissionHashCalculator;
import de.vw.exam.server.bo.modelling.modelapi.api.local.GeneratorModelAPILocal;
import de.vw.exam.server.data.design.po.generatordata.XmMissionPO;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.generator.base.view.LoginException;
import de.vw.exam.server.shared.common.PropertyUtil;
import de.vw.exam.server.shared.common.em.EntityManagerFactoryInitializerLocal;
import de.vw.exam.server.shared.common.exception.IncompatibleSchemaVersionException;
import de.vw.exam.server.shared.common.exception.InvalidUserException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.util.datatypes.ComparableValidator;
import de.vw.exam.shared.common.util.datatypes.Range;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Calculates Mission lock hashes based on the SubGenerator, Action and Element of a Mission.
 */

public class MissionHashCalculator implements IMissionHashCalculator {

    private static final ExamLogger LOGGER = ExamLogger.getLogger(MissionHashCalculator.class);

    /**
     * This set is filled only in the constructor. Models whose login failed, and models added
     * later, stay absent until invalidate() forces a rebuild.
     */
    private final Set<String> initializedModelIDs = new HashSet<String>();

    /**
     * Map between SubGenerator ID and hash base. The hash base is added to the Action ID
     * of a Mission of that SubGenerator. The map contains an entry for every SubGenerator
     * known to the {@link GeneratorConfigurationCache}.
     */
    private final Map<Short, Integer> subGeneratorHashBases;

    private final long numHashValues;

    private static MissionHashCalculator theInstance;

    /**
     * The collaborators are fetched by global JNDI name, because this class is not
     * container-managed. The context is closed as soon as the lookups are done.
     */
    private MissionHashCalculator() throws NamingException {
        final InitialContext ctx                            = new InitialContext();
        final GeneratorConfigurationCache generatorConfigurationCache       =
                (GeneratorConfigurationCache) ctx.lookup(GeneratorConfigurationCache.GLOBAL_JNDI_NAME);
        final GeneratorModelAPILocal generatorModelAPI      =
                (GeneratorModelAPILocal) ctx.lookup(GeneratorModelAPILocal.GLOBAL_JNDI_NAME);
        final GeneratorSessionCache generatorSessionCache   =
                (GeneratorSessionCache) ctx.lookup(GeneratorSessionCache.GLOBAL_JNDI_NAME);
        final EntityManagerFactoryInitializerLocal entityManagerFactoryInitializer =
                (EntityManagerFactoryInitializerLocal) ctx.lookup(EntityManagerFactoryInitializerLocal.GLOBAL_JNDI_NAME);
        ctx.close();

        final Map<Short, Integer> numActionsPerSubGenerator = generatorConfigurationCache.getNumActionsPerSubGenerator();
        final Short subGenIDs[] = numActionsPerSubGenerator.keySet().toArray(new Short[numActionsPerSubGenerator.size()]);
        subGeneratorHashBases = new HashMap<Short, Integer>(subGenIDs.length);

        // Accumulate the hash bases over the SubGenerator IDs in key set order.
        int currentBase = 0;
        // Each SubGenerator gets the running sum of the action counts before it. For example,
        // counts 4, 2 and 3 in key order give bases 0, 4 and 6. The bases depend on the key set
        // order of the returned map.
        for (int i = 0; i < subGenIDs.length - 1; i++) {
            subGeneratorHashBases.put(subGenIDs[i], currentBase);
            currentBase += numActionsPerSubGenerator.get(subGenIDs[i]);
        }
        // The last SubGenerator is added separately because nothing follows it, so its action
        // count is never summed. With no SubGenerators the map stays empty.
        if (subGenIDs.length > 0) {
            subGeneratorHashBases.put(subGenIDs[subGenIDs.length - 1], currentBase);
        }

        // A prime modulus is used. For example, 1 node with 5 executors gives 5, which is prime. 2
        // nodes with 5 executors gives 10, which becomes 11.
        numHashValues = getNextPrime(getMinNumMissionHashValues());

        final Collection<String> modelIds = entityManagerFactoryInitializer.getAllModelIDs();
        // Reinit MissionHashes for every model
        for (String modelId : modelIds) {
            try {
                String sessionId = generatorSessionCache.getSessionId(modelId);
                // Stored hashes are recalculated with the new modulus so that they match what
                // getMissionLockHash returns.
                generatorModelAPI.reinitMissionHashes(sessionId, numHashValues);
                initializedModelIDs.add(modelId);
            } catch (EJBException | LoginException | InvalidUserException | IncompatibleSchemaVersionException e) {
                // A failed login skips the model with a warning. Any other EJBException aborts
                // construction, so getInstance() throws and no instance is cached.
                if (e instanceof EJBException && !(e.getCause() instanceof LoginException)) {
                    LOGGER.error(LogCode.WARN_MISSION_HASH_CALCULATOR_LOGIN, e,
                            "Uncaught severe EJBException for model %s.", modelId);
                    throw e;
                }
                LOGGER.warn(LogCode.WARN_MISSION_HASH_CALCULATOR_LOGIN, e,
                        "Error initializing MissionHash table in model %s. Could not login to model.", modelId);
            }
        }

    }//end constructor

    public long getMissionLockHash(XmMissionPO xmMissionPO) {
        // BigInteger keeps the product from overflowing, and mod always yields a value in [0,
        // numHashValues). Example: base 4, action 1, element 12, modulus 11 gives 5 * 12 = 60, and
        // 60 mod 11 = 5. A SubGenerator ID missing from the map causes a NullPointerException when
        // the base is unboxed.
        final BigInteger hash = BigInteger
                                    .valueOf(subGeneratorHashBases.get(xmMissionPO.getSubGeneratorId()) + xmMissionPO.getActionId())
                                    .multiply(BigInteger.valueOf(xmMissionPO.getElementId()))
                                    .mod(BigInteger.valueOf(numHashValues));
        return hash.longValue();
    }//end getMissionLockHash(XmMissionPO)

    public boolean isInitialized(String modelId) {
        return initializedModelIDs.contains(modelId);
    }

    /**
     * Invalidates the cached instance. The instance will be
     * recreated on next call of {@link #getInstance()}.
     */
    public static synchronized void invalidate() {
        // The next getInstance() recomputes the bases and the modulus, and reinitializes the
        // hashes of every model.
        theInstance = null;
    }

    /**
     * returns a shared {@link MissionHashCalculator} instance
     */
    public static synchronized MissionHashCalculator getInstance() throws NamingException {
        // Lazy creation happens under the class lock. Concurrent callers wait for the JNDI and
        // database work in the constructor to finish.
        if (theInstance == null) {
            theInstance = new MissionHashCalculator();
        }
        return theInstance;
    }

    /**
     * The number of active cluster nodes
     */
    public static short getNumGeneratorClusterNodes() {
        return PropertyUtil.<Short>getSystemProperty("de.vw.exam.server.generator.base.numGeneratorClusterNodes",
                (short) 1, LOGGER,
                LogCode.ERR_MISSION_LOCK_INVALID_NUM_GENERATOR_CLUSTER_NODES,
                new ComparableValidator<Short>("de.vw.exam.server.generator.base.numGeneratorClusterNodes",
                        Arrays.asList( new Range<Short>(Short.valueOf((short)1), true, Short.valueOf(Short.MAX_VALUE), true) )));
    }

    /**
     * The minimal number of Mission hash values used by generators of all cluster nodes.
     * Defaults to the number of cluster nodes multiplied by the maximal number of
     * concurrent Mission executors. It does not have to be a prime; the number actually
     * used is the next prime not below this value.
     */
    public static int getMinNumMissionHashValues() {
        // Both factors are shorts, so their product is at most 32767 * 32767, which fits in an
        // int.
        final int defaultNumHashValues = getNumGeneratorClusterNodes() * MissionExecutorController.getMaxNumConcurrentMissionExecutors();

        return PropertyUtil.<Integer>getSystemProperty("de.vw.exam.server.generator.base.numMissionHashvalues",
                defaultNumHashValues, LOGGER,
                LogCode.ERR_MISSION_HASH_CALCULATOR_INVALID_NUM_OWNER_ID_EQUIVALENCE_CLASSES,
                new ComparableValidator<Integer>("de.vw.exam.server.generator.base.numMissionHashvalues",
                        Arrays.asList( new Range<Integer>(Integer.valueOf(1), true, Integer.valueOf(Integer.MAX_VALUE), true) )));
    }

    /**
     * Searches the next prime, which is >= {@code value}.
     *
     * @param value A non-negative long.
     */
    private static long getNextPrime(long value) {
        // The assert is checked only when assertions are enabled.
        assert (value >= 0L);

        // The values 0, 1 and 2 all map to 2.
        if (value <= 2L) {
            return 2L;
        } else {
            // An even start is moved to the next odd number. For example, 10 starts at 11, and 9
            // starts at 9, fails the test, and gives 11.
            long i = (value > 2L) ? ((value % 2L == 0L) ? value + 1L : value) : 2L;
            while (!isPrime(i)) {
                i += 2L;    // Add 2, because only odd candidates need to be tested.
            }
            return i;
        }
    }//end getNextPrime(long)

    /**
     * Tests if {@code value} is prime.
     *
     * @param value The {@code long} value to test.
     */
    private static boolean isPrime(long value) {
        // Every value up to 16 that is not in this list is composite or below 2.
        if (value <= 16L) {
            // Small values are checked directly
            return value == 2L || value == 3L || value == 5L || value == 7L || value == 11L || value == 13L;
        } else if (value % 2L == 0L || value % 3L == 0L || value % 5L == 0L || value % 7L == 0L) {
            return false;
        } else {
            // Multiples of 2 and 5 are already excluded, so only divisors ending in 1, 3, 7 or 9
            // from 11 upward are tried. For example, 121 fails on 11. Every divisor up to the
            // square root is covered, because its decade start i satisfies i * i <= value.
            for (long i = 10L; i * i <= value; i += 10L) {
                if (value % (i + 1L) == 0L) {
                    return false;
                }
                if (value % (i + 3L) == 0L) {
                    return false;
                }
                if (value % (i + 7L) == 0L) {
                    return false;
                }
                if (value % (i + 9L) == 0L) {
                    return false;
                }
            }
        }

        return true;
    }

}//end MissionHashCalculator
