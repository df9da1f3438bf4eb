/*
 * Generic pool in which allItems records every item ever created and availableItems holds the ones
 * free for reuse; the free items are always a subset of allItems. Items come from the subclass's
 * onAllocatePoolItem, either in batches up front or one at a time when the pool is empty.
 * recycleAllItems marks every item free again, so items callers still hold will be handed out
 * again. Every public method locks the pool.
 */
package com.mobile.bizo.common;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool that remembers every item it has handed out, so that all of them can be given back at
 * once with {@link #recycleAllItems()}. Items are reused, never freed.
 */
public abstract class AllRecyclableGenericPool<T> {
	protected final List<T> availableItems = new ArrayList<T>();
	protected final List<T> allItems = new ArrayList<T>();

	public AllRecyclableGenericPool(int initialSize) {
		if (initialSize > 0) {
			batchAllocatePoolItems(initialSize);
		}
	}

	protected abstract T onAllocatePoolItem();

	public synchronized void batchAllocatePoolItems(int count) {
		for (int i = 0; i < count; i++) {
			T item = onAllocatePoolItem();
			allItems.add(item);
			availableItems.add(item);
		}
	}

	public synchronized T obtainPoolItem() {
		if (!availableItems.isEmpty()) {
			// Takes from the end, last in first out, so the item recycled most recently is reused
			// first and removal costs no shifting.
			return availableItems.remove(availableItems.size() - 1);
		}
		T item = onAllocatePoolItem();
		// A null from the allocator goes back to the caller but is never recorded.
		if (item != null) {
			allItems.add(item);
		}
		return item;
	}

	public synchronized void recyclePoolItem(T item) {
		// Identity checks mean that items not from this pool, and items already free, are ignored;
		// recycling twice cannot list one item twice.
		if (item == null || !containsItem(allItems, item) || containsItem(availableItems, item)) {
			return;
		}
		availableItems.add(item);
	}

	public synchronized void recycleAllItems() {
		// Clearing first avoids the duplicates that adding all items on top of the free ones would
		// create.
		availableItems.clear();
		availableItems.addAll(allItems);
	}

	private static boolean containsItem(List<?> list, Object item) {
		for (Object o : list) {
			if (o == item) {
				return true;
			}
		}
		return false;
	}
}
