/*
 * Contract for objects that flatten themselves into a multi-value map.
 */
package com.brivanex.vo;

import org.springframework.util.MultiValueMap;

public interface ToMap {
	MultiValueMap<String,Object> toMap();
}
