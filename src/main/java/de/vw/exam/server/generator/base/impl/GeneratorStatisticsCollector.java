/*
 * Gathers statistic items from registered contributors, merges those that share a log code, writes
 * them to the generator activity debug log and keeps the merged list as the current snapshot. A
 * single shared instance is reached through getInstance. Contributors may register or unregister
 * at any time, and each collectStatisticData call replaces the snapshot with a new list. A heading
 * line is written only in a round whose previous snapshot was empty: the first round, or the first
 * after resetStatisticMemory.
 */
package de.vw.exam.server.generator.base.impl;

import de.vw.exam.server.generator.base.api.AbstractGeneratorStatisticData;
import de.vw.exam.server.generator.base.api.GeneratorStatisticContributor;
import de.vw.exam.server.shared.common.log.ExamLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A collector for {@link AbstractGeneratorStatisticData}s.
 */
public class GeneratorStatisticsCollector {

    private static final GeneratorStatisticsCollector THE_INSTANCE = new GeneratorStatisticsCollector();

    /**
     * A set backed by a ConcurrentHashMap, so registering or unregistering during a collection
     * round does not break the iteration.
     */
    Set<GeneratorStatisticContributor> statisticContributors =
        Collections.newSetFromMap(new ConcurrentHashMap<GeneratorStatisticContributor, Boolean>());

    /**
     * Volatile so that readers of getCurrentStatistics see the latest list assigned by a
     * collection round. It starts as the immutable empty list.
     */
    private volatile List<AbstractGeneratorStatisticData> currentStatisticDataItems = Collections.emptyList();

    public static GeneratorStatisticsCollector getInstance() {
        return THE_INSTANCE;
    }

    public void resetStatisticMemory() {
        // An empty snapshot makes the next collection round print headings again.
        currentStatisticDataItems = Collections.emptyList();
    }

    /**
     * Collects the statistics from all known contributors, then aggregates the new statistic items per log code and
     * logs them in an aggregated line format. A heading is logged only while {@link #currentStatisticDataItems} is
     * empty.
     */
    public void collectStatisticData() {
        final Map<String, Collection<AbstractGeneratorStatisticData>> collectedStatisticData =
                new HashMap<String, Collection<AbstractGeneratorStatisticData>>();

        for (final GeneratorStatisticContributor generatorStatisticContributor : statisticContributors) {
            final AbstractGeneratorStatisticData statisticData = generatorStatisticContributor.getStatisticData();
            if (statisticData == null) {
                continue;
            }

            // Groups items by log code. For example, contributors A and B reporting code X and C
            // reporting code Y give the groups X→[A,B] and Y→[C].
            Collection<AbstractGeneratorStatisticData> statisticDataItems =
            collectedStatisticData.get(statisticData.getLogCode());
            if (statisticDataItems == null) {
                statisticDataItems = new ArrayList<>();
                collectedStatisticData.put(statisticData.getLogCode(), statisticDataItems);
            }

            statisticDataItems.add(statisticData);
        }

        final List<AbstractGeneratorStatisticData> aggregatedStatisticDataItems = new ArrayList<>
                (collectedStatisticData.size());

        for (final Map.Entry<String, Collection<AbstractGeneratorStatisticData>> entry :
        collectedStatisticData.entrySet()) {
            AbstractGeneratorStatisticData aggregatedStatisticData = null;

            // The first item of each group becomes the accumulator, and the rest are merged into
            // it. In the example, A absorbs B, so the object A's contributor returned is the one
            // that gets changed.
            for (final AbstractGeneratorStatisticData statisticData : entry.getValue()) {
                if (aggregatedStatisticData == null) {
                    aggregatedStatisticData = statisticData;
                } else {
                    aggregatedStatisticData.aggregate(statisticData);
                }
            }

            if (aggregatedStatisticData != null) {
                StringBuilder builder = new StringBuilder();

                // Tests the previous round's snapshot, which is not replaced until the loop ends.
                // If it is empty, every group in this round logs a heading.
                if (currentStatisticDataItems.isEmpty()) {
                    aggregatedStatisticData.toHeadingString(builder);
                    ExamLogger.generatorActivityDebug("%s", builder.toString());
                }

                // Clears the heading text so the data line is logged on its own.
                builder.setLength(0);

                aggregatedStatisticData.toDataString(builder);
                ExamLogger.generatorActivityDebug("%s", builder.toString());

                aggregatedStatisticDataItems.add(aggregatedStatisticData);
            }
        }

        // The iteration order of the HashMap decides the order of this list and of the log lines,
        // so the order may differ from one round to the next.
        currentStatisticDataItems = aggregatedStatisticDataItems;
    }

    public List<AbstractGeneratorStatisticData> getCurrentStatistics() {
        // Returns the shared list itself, not a copy.
        return currentStatisticDataItems;
    }

    public void registerStatisticContributor(final GeneratorStatisticContributor generatorStatisticContributor) {
        statisticContributors.add(generatorStatisticContributor);
    }

    public void unregisterStatisticContributor(final GeneratorStatisticContributor generatorStatisticContributor) {
        statisticContributors.remove(generatorStatisticContributor);
    }
}
