/*
 * A holder class with no members except its private constructor, so it can never be instantiated.
 */
package com.ixreria.theworldisalive.command;

public final class EnglishCommandAliases {
    private EnglishCommandAliases() {}
}
