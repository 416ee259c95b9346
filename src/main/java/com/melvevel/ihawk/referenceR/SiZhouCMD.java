package com.melvevel.ihawk.referenceR;

/**
 * Commands of a four-axis aircraft.
 */
public class SiZhouCMD implements BaseCMD {
}
