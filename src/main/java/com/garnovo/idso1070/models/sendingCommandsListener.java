/*
 * Declares no methods, so implementing it only tags a type.
 */
package com.garnovo.idso1070.models;

public interface sendingCommandsListener {
}
