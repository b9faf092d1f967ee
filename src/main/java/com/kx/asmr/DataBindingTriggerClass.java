package com.kx.asmr;

/**
 * DataBinding触发类
 */
public class DataBindingTriggerClass {
}
