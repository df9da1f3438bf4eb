package com.mobile.bizo.common;

/**
 * Maps values onto the 0..maxProgress range of a seek bar and back.
 */
public interface IProgressValueConverter<T> {

	int valueToProgress(T value, int maxProgress);

	T progressToValue(int progress, int maxProgress);
}
