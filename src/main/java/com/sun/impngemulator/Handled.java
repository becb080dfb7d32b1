/*
 * Exposes an integer handle identifying the implementing object.
 */
package com.sun.impngemulator;

interface Handled {

    int getHandle();
}
