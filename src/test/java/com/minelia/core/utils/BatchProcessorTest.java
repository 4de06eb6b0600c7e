/*
 * Checks that BatchProcessor fetches batches of three until one comes back short, and that
 * forceExit stops it after the current batch.
 */
package com.minelia.core.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class BatchProcessorTest {

    /** Serves items 0..size-1 in batches of three, recording offsets; exits by force at exitAt. */
    private static BatchProcessor<Integer> processor(int size, int exitAt, List<Integer> offsets) {
        List<Integer> data = IntStream.range(0, size).boxed().collect(Collectors.toList());
        return new BatchProcessor<>(3) {
            @Override
            protected List<Integer> next(int offset, int limit) {
                offsets.add(offset);
                // Clamping keeps offsets past the end from failing; such an offset gets an empty
                // list instead.
                return data.subList(Math.min(offset, size), Math.min(offset + limit, size));
            }

            @Override
            protected void process(List<Integer> items, int batchIndex) {
                if (batchIndex == exitAt) {
                    forceExit();
                }
            }
        };
    }

    @Test
    void fetchesUntilABatchComesBackShort() {
        List<Integer> offsets = new ArrayList<>();
        BatchProcessor<Integer> processor = processor(7, -1, offsets);
        processor.process();
        // Seven items give batches of 3, 3 and 1; the short third batch ends the loop, so offset 9
        // is never asked for.
        assertEquals(List.of(0, 3, 6), offsets);
        assertEquals(7, processor.getTotalItems());
    }

    @Test
    void forceExitStopsAfterTheCurrentBatch() {
        List<Integer> offsets = new ArrayList<>();
        BatchProcessor<Integer> processor = processor(10, 1, offsets);
        processor.process();
        assertEquals(List.of(0, 3), offsets);
        // Batches 0 and 1 are processed; the exit in batch 1 keeps offset 6 from being fetched,
        // and the six items of both batches are counted.
        assertEquals(6, processor.getTotalItems());
    }
}
