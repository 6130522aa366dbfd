/*
 * Session declares no fields or methods, so an instance carries no state.
 */
package com.ralsavia.common;

public class Session {
}
