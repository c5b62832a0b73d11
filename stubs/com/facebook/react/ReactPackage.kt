/*
 * Stand-in for React Native's ReactPackage: one entry of the package list that autolinking
 * generates.
 */
package com.facebook.react

interface ReactPackage
