/*
 * Lists four orientation values: All, Landscape, Portrait and Rotate.
 */
package com.elravo.giads.utils;

public enum AdsOrientation
{
    All,
    Landscape,
    Portrait,
    Rotate
}
