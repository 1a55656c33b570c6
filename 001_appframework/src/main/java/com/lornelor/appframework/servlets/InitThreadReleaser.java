/*
 * Single-method callback interface; implementers define what releaseInitThread does.
 */
package com.lornelor.appframework.servlets;

interface InitThreadReleaser {
	public void releaseInitThread();
}
