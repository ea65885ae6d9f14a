/*
 * Plain exception carrying only a message, declared by AppState.refresh alongside IOException.
 */
package com.nortetix.sleep

class ApiException(message: String) : Exception(message)
