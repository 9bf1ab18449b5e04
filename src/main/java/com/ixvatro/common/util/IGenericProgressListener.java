package com.ixvatro.common.util;

/**
 * Progress of a long job: onProgress while it runs, onFinished once with its result.
 */
public interface IGenericProgressListener {

	void onProgress(long progress, long total);

	void onFinished(boolean success, Object result);
}
