/*
 * Three account states: enabled, not bound, or disabled.
 */
package com.brivanex.vo;

public enum AccountStatus {
	Enabled,NotBind,Disabled
}
