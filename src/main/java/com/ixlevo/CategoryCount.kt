/*
 * Pairs a category with an integer count.
 */
package com.ixlevo

data class CategoryCount(val category: Category, val count: Int)
