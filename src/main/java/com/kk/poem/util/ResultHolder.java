package com.kk.poem.util;

/**
 * Carries a second result out of a method.
 */
public class ResultHolder<T> {

	public T value;

	public ResultHolder(T value) {
		this.value = value;
	}
}
