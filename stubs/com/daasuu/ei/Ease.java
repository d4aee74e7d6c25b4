/*
 * Stand-in for EasingInterpolator's Ease (com.daasuu.ei; library not served): the served
 * ShineButton AAR uses Ease.QUART_OUT at run time; the quartic family is given.
 */
package com.daasuu.ei;

public enum Ease {
    LINEAR,
    QUART_IN,
    QUART_OUT,
    QUART_IN_OUT
}
