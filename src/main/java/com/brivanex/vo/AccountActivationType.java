/*
 * Three ways an account can be activated: none, phone number, or email.
 */
package com.brivanex.vo;

public enum AccountActivationType{
	None,MobilePhoneNumber,Email
}
