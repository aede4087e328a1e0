/*
 * Fixed set of eleven category constants, with no fields or methods.
 */
package valvirel.core.jaf;

import drlvm.unsafe.Inaccessible;

import valvirel.core.env.KeepClass;

@Inaccessible
@KeepClass
public enum Category
{
	FILE,
	NETWORK,
	SQLI,
	XSS,
	CSRF,
	SESSION,
	WAF,
	PATH,
	HEADER,
	REDIRECT,
	DESERIAL
}
