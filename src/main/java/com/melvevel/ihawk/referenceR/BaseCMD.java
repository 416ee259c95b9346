package com.melvevel.ihawk.referenceR;

/**
 * A command set for one kind of model.
 */
public interface BaseCMD {
}
