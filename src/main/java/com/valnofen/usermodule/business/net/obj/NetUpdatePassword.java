/*
 * Password change reply; it carries nothing beyond the common result.
 */
package com.valnofen.usermodule.business.net.obj;

public class NetUpdatePassword extends NetBase {
}
