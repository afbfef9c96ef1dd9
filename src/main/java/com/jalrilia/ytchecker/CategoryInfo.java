/*
 * Plain holder pairing a category's database id with its name.
 */
package com.jalrilia.ytchecker;

public class CategoryInfo {
	long category_id;
	String category_name;
	
	
}
