/*
 * Pages through a data source: process() asks the subclass's next for one page per offset and
 * passes each page to the subclass's process, until a short page or forceExit ends the loop.
 */
package com.minelia.core.utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BatchProcessor<T> {

    private static final Logger LOG = LoggerFactory.getLogger(BatchProcessor.class);

    private final int batchSize;
    private int batchIndex;
    private int totalItems;
    private boolean forceExit;
    private String name;


    public BatchProcessor(int batchSize) {
        this.batchSize = batchSize;
        this.name = "BatchProcessor";
    }

    public BatchProcessor(int batchSize, String name) {
        this.batchSize = batchSize;
        this.name = name;
    }

    protected abstract List<T> next(int offset, int limit);
    protected abstract void process(List<T> items, int batchIndex);

    public void process() {
        LOG.info("Starting {}", name);
        long start = System.currentTimeMillis();
        for (; ; ) {
            long startInternal = System.currentTimeMillis();
            // With batchSize 100 and 250 items, offsets are 0, 100 and 200, and the third page of
            // 50 stops the loop with totalItems 250.
            List<T> batchItems = next(batchIndex * batchSize, batchSize);
            process(batchItems, batchIndex);
            LOG.info("{} with size {} processed in {} ms", name, batchItems.size(), System.currentTimeMillis() - startInternal);
            totalItems += batchItems.size();
            // A full page never stops the loop, so 200 items give a third, empty page that still
            // reaches process; forceExit takes effect only after the current page.
            if (batchItems.size() < batchSize || forceExit) {
                break;
            }
            batchIndex++;
        }
        LOG.info("{} ended for {} batchItems with batchSize {} and forceExit {} in {} ms", name, totalItems, batchSize, forceExit, System.currentTimeMillis() - start);
    }

    public int getBatchSize() {
        return batchSize;
    }

    public int getTotalItems() {
        return totalItems;
    }

    public void forceExit() {
        this.forceExit = true;
    }


}
