/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.lantevik.plugin.demo;

class Placeholder {
}
