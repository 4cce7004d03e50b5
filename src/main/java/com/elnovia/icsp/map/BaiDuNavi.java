/*
 * An empty class with no fields or methods.
 */
package com.elnovia.icsp.map;

public class BaiDuNavi {
}
