/*
 * Pairs an id with a display name for group and topic choices.
 */
package com.example.sharepost

data class Option(val id: Int, val name: String)
