/*
 * An abstract unit of work: subclasses supply call, which returns a boolean, and callback, each
 * taking a string.
 */
package com.torritro.foundation.task;

/**
 * Task的工作单元：call在后台线程执行，callback在其后于主线程执行
 */
public abstract class Block {
	public abstract boolean call(String param);

	public abstract void callback(String param);
}
