/*
 * Runs a loop on a pooled thread that, for each model ID in the generator session cache, reserves
 * a batch of generator objects and processes each one through the EJB business object, so each
 * object gets its own transaction. Per-model lookup and trigger times, kept in a map the caller
 * passes in, let the loop skip models whose last lookup found nothing and is still within the
 * trigger interval. Each model pass fills its own statistics record, which is merged into the
 * instance record under the instance lock. getStatisticData hands that record to the statistics
 * collector and starts a fresh one. The loop repeats until a pass in which no reservation listener
 * reports objects, or until the thread is interrupted.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.bo.modelling.modelapi.api.IReserveGeneratorObjectListener;
import de.vw.exam.server.bo.modelling.modelapi.api.generator.GeneratorObjectsLockedException;
import de.vw.exam.server.generator.base.api.AbstractGeneratorStatisticData;
import de.vw.exam.server.generator.base.api.GeneratorObjectEventTimes;
import de.vw.exam.server.generator.base.api.GeneratorObjectLookup;
import de.vw.exam.server.generator.base.api.GeneratorStatisticContributor;
import de.vw.exam.server.generator.base.api.IGeneratorObjectProcessor;
import de.vw.exam.server.generator.base.definitions.LogCode;
import de.vw.exam.server.generator.base.view.GeneratorSessionCacheLocal;
import de.vw.exam.server.shared.common.exception.OptimisticLockingException;
import de.vw.exam.server.shared.common.log.ExamLogger;
import de.vw.exam.shared.common.types.BooleanByRef;
import de.vw.exam.shared.ws1.basetypes.devel.IdUtil;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.SessionContext;
import javax.persistence.OptimisticLockException;

import org.hibernate.StaleObjectStateException;

/**
 * Base for processors that reserve and process the generator objects of all models
 * and collect statistics about it.
 */
public abstract class AbstractGeneratorObjectProcessor implements IGeneratorObjectProcessor, GeneratorStatisticContributor {

    private static final ExamLogger LOGGER = ExamLogger.getLogger(AbstractGeneratorObjectProcessor.class);

    /**
     * Random per instance; it tags the thread name and every statistics record, so that several
     * pooled instances can be told apart.
     */
    private String instanceId;

    /**
     * Starts as null, so the first getStatisticData call returns null if no model pass has been
     * aggregated before it.
     */
    private volatile GeneratorObjectProcessorStatistics generatorObjectProcessorStatistics = null;

    public AbstractGeneratorObjectProcessor() {
        super();
        instanceId = UUID.randomUUID().toString();
    }

    @PostConstruct
    private void afterConstruction() {
        // Registers with the singleton collector once the container has built the bean;
        // beforeDestruction undoes this.
        GeneratorStatisticsCollector.getInstance().registerStatisticContributor(this);
    }

    @PreDestroy
    private void beforeDestruction() {
        GeneratorStatisticsCollector.getInstance().unregisterStatisticContributor(this);
    }

    /**
     * Synchronized together with getStatisticData, so a merge cannot interleave with the swap. The
     * first record is adopted as it is, and later records are merged into it.
     */
    private synchronized void aggregateStatistics(GeneratorObjectProcessorStatistics singleStatistics) {
        if (this.generatorObjectProcessorStatistics == null) {
            this.generatorObjectProcessorStatistics = singleStatistics;
        } else {
            this.generatorObjectProcessorStatistics.aggregate(singleStatistics);
        }
    }

    @Override
    public synchronized AbstractGeneratorStatisticData getStatisticData() {
        GeneratorObjectProcessorStatistics current = this.generatorObjectProcessorStatistics;
        // Swaps in an empty record, so each call returns only what was aggregated since the
        // previous call.
        this.generatorObjectProcessorStatistics = new GeneratorObjectProcessorStatistics(getClass().getSimpleName(), this.instanceId);
        return current;
    }

    protected String getInstanceId() {
        return instanceId;
    }

    /**
     * Always returns null rather than a real Future. The map is keyed by model ID and outlives the
     * call, so the skip decision can use times from earlier runs.
     */
    protected Future<Void> processGeneratorObjectsImpl(ConcurrentMap<String, GeneratorObjectEventTimes> generatorObjectEventTimes) {
        Thread currentThread = Thread.currentThread();
        String oldThreadName = currentThread.getName();
        // The thread is pooled, so the finally block restores its old name.
        currentThread.setName(getName() + " " + this.instanceId);
        LOGGER.verbose(LogCode.VERBOSE, "%s starts using pooled thread %d.", currentThread.getName(),
                currentThread.getId());
        try {
            while (true) {
                // Read once per pass, so a changed batch size takes effect on the next pass.
                int maxNumGeneratorObjects = getNumGeneratorObjectsToReserve();
                // A mutable holder is needed because the anonymous listener cannot assign a local
                // variable; only the listener clears it.
                final BooleanByRef allIdle = new BooleanByRef(true);
                for (final String modelId : getGeneratorSessionCache().getAllModelIDs()) {
                    // Checked before each model. When interrupted, the method logs and returns,
                    // and the finally block still runs.
                    if (!Thread.currentThread().isInterrupted()) {
                        if (!isIgnoreModel(modelId)) {
                            final GeneratorObjectEventTimes generatorObjectEventTimesForModel = generatorObjectEventTimes
                                    .computeIfAbsent(modelId, it -> new GeneratorObjectEventTimes());

                            long beforeReserve = System.nanoTime();

                            GeneratorObjectLookup lastLookup = generatorObjectEventTimesForModel.getLastLookup();
                            long lastTriggerTime = generatorObjectEventTimesForModel.getLastTriggered();
                            // Skips a model when its last lookup came after the last trigger,
                            // found nothing, and is younger than the interval. Example: lookup at
                            // 100, triggered at 50, interval 30, now 120 gives 100>50, idle, and
                            // 130>120, so the model is skipped; at now 140 it is reserved again.
                            // Skipped models leave allIdle untouched.
                            if ((lastLookup.getTime() > lastTriggerTime) && lastLookup.isIdle()
                                    && ((lastLookup.getTime() + getGeneratorObjectTriggerInterval()) > beforeReserve)) {
                                continue;
                            }

                            GeneratorObjectProcessorStatistics statistics = new GeneratorObjectProcessorStatistics(getClass()
                                    .getSimpleName(), this.instanceId);
                            final List<Long> nextGeneratorObjects;
                            try {
                                // The listener records beforeReserve as the lookup time and
                                // whether the reservation came back empty.
                                nextGeneratorObjects = reserveNextGeneratorObjectsImmediate(modelId, maxNumGeneratorObjects,
                                        new IReserveGeneratorObjectListener() {

                                            @Override
                                            public void generatorObjectsReserved(int numGeneratorObjects) {
                                                generatorObjectEventTimesForModel
                                                        .updateLastLookup(beforeReserve, numGeneratorObjects == 0);
                                                if (numGeneratorObjects != 0) {
                                                    allIdle.set(false);
                                                }
                                            }

                                        });
                                statistics.numReservedObjects = nextGeneratorObjects.size();

                            } catch (GeneratorObjectsLockedException e) {
                                // A locked reservation counts its locked IDs and one locked
                                // reserve, and records no reserve duration. It is aggregated at
                                // once, because the continue bypasses the aggregation at the end
                                // of the pass.
                                statistics.numLockedReservedObjects = e.getGeneratorObjectIds().size();
                                statistics.numLockedReserves = 1;
                                aggregateStatistics(statistics);
                                continue;
                            }
                            long afterReserve = System.nanoTime();
                            long durationReserve = afterReserve - beforeReserve;
                            // A single sample acts as min, max and sum with a count of one, so
                            // aggregate can combine records.
                            statistics.minReserveDuration = durationReserve;
                            statistics.maxReserveDuration = durationReserve;
                            statistics.sumReserveDurations = durationReserve;
                            statistics.numReserves = 1;

                            // Counts every reserved object. Success plus failure can fall short of
                            // this count when an interrupt ends a retry.
                            statistics.numProcessingsStarted = nextGeneratorObjects.size();
                            for (Long generatorObjectId : nextGeneratorObjects) {
                                long beforeGeneratorObjectProcessing = System.nanoTime();
                                // Repeats only on optimistic-lock conflicts. Success, any other
                                // RuntimeException, or an interrupt during the wait leaves the
                                // loop.
                                while (true) {
                                    long beforeGeneratorObjectProcessingRetry = System.nanoTime();
                                    try {
                                        // need to call through EJB here to get a new transaction per generator
                                        // object
                                        final Object result = getSessionContext().getBusinessObject(getClass())
                                                .processGeneratorObject(modelId, generatorObjectId);
                                        // A RuntimeException thrown by this hook is caught below
                                        // like a processing failure, so the object is marked
                                        // failed.
                                        afterProcessGeneratorObject(modelId, generatorObjectId, result);
                                        statistics.numProcessingsSuccess++;
                                        break;
                                    } catch (OptimisticLockException | OptimisticLockingException
                                            | StaleObjectStateException e) {
                                        // retry after a random wait
                                        statistics.numGeneratorObjectProcessingsRepeats++;
                                        // Waits between 50 and 749 ms, chosen at random, so that
                                        // competing threads do not retry in lockstep.
                                        long randomWaitTime = ThreadLocalRandom.current().nextLong(50, 750);
                                        try {
                                            Thread.sleep(randomWaitTime);
                                        } catch (InterruptedException e1) {
                                            // Re-sets the interrupt flag so the check before the
                                            // next model ends the method. The remaining objects of
                                            // this batch are still attempted, and this object
                                            // counts neither as success nor as failure.
                                            Thread.currentThread().interrupt();
                                            break;
                                        }
                                        long afterGeneratorObjectProcessingRetry = System.nanoTime();
                                        // Wasted time covers the failed attempt plus the sleep.
                                        statistics.sumProcessingsWastedTime += afterGeneratorObjectProcessingRetry
                                                - beforeGeneratorObjectProcessingRetry;
                                    } catch (RuntimeException e) {
                                        // called through EJB for marking this generator object as failed in
                                        // a new transaction
                                        getSessionContext().getBusinessObject(getClass())
                                                .setGeneratorObjectFailedImmediate(modelId, IdUtil.asVAL(generatorObjectId),
                                                        e);
                                        // A failure is final for this object; it is not retried.
                                        statistics.numProcessingsFailed++;
                                        break;
                                    }
                                }
                                long afterGeneratorObjectProcessing = System.nanoTime();
                                long durationGeneratorObjectProcessing = afterGeneratorObjectProcessing
                                        - beforeGeneratorObjectProcessing;
                                // Duration spans all attempts and waits. Example: two 10 ms
                                // attempts with a 300 ms wait between them give 320 ms.
                                statistics.minDurationGeneratorObjectProcessing = Math.min(statistics.minDurationGeneratorObjectProcessing, durationGeneratorObjectProcessing);
                                statistics.maxDurationGeneratorObjectProcessing = Math.max(statistics.maxDurationGeneratorObjectProcessing, durationGeneratorObjectProcessing);
                                statistics.sumDurationsGeneratorObjectProcessing += durationGeneratorObjectProcessing;
                            }

                            // Merged once per model pass, after every reserved object has been
                            // handled.
                            aggregateStatistics(statistics);

                        } else {
                            LOGGER.verbose(LogCode.VERBOSE, "%s ignores trigger call for model \"%s\"",
                                    currentThread.getName(), modelId);
                        }
                    } else {
                        LOGGER.error(LogCode.ERR_CHANGE_DISPATCHER_PROCESSING_CLE, null,
                                "Thread Interrupted in %s on model %s", getName(), modelId);
                        return null;
                    }
                }

                // True when no listener call in this pass reported objects; skipped, ignored and
                // locked models count as idle.
                if (allIdle.toBoolean()) {
                    // nothing was reserved for any model, stop instead of actively waiting
                    break;
                }
            }
        } finally {
            LOGGER.verbose(LogCode.VERBOSE, "%s using pooled thread %d terminates.", currentThread.getName(),
                    currentThread.getId());
            currentThread.setName(oldThreadName);
        }
        // Reached only after an idle pass; the interrupt path returns earlier.
        return null;
    }

    /**
     * The result is whatever processGeneratorObject returned; it is called only after a successful
     * attempt.
     */
    protected void afterProcessGeneratorObject(String modelId, Long generatorObjectId, Object resultOfProcessGeneratorObject) {
        // default implementation is empty
    }

    /**
     * Supplies the business-object proxy that gives each processing call, and each failure
     * marking, its own transaction.
     */
    protected abstract SessionContext getSessionContext();

    protected abstract GeneratorSessionCacheLocal getGeneratorSessionCache();

    protected abstract int getNumGeneratorObjectsToReserve();

    /**
     * Ignored models are only logged and never reserved.
     */
    protected abstract boolean isIgnoreModel(String modelId);

    /**
     * The shown loop relies on the listener being called with the reserved count. Without that
     * call, the lookup time is not updated and the model counts as idle.
     */
    protected abstract List<Long> reserveNextGeneratorObjectsImmediate(String modelId, int maxNumGeneratorObjects,
            IReserveGeneratorObjectListener listener) throws GeneratorObjectsLockedException;

    @Deprecated
    protected abstract long getGeneratorObjectTriggerInterval();

}
