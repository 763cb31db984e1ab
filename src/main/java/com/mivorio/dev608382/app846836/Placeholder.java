/*
 * Empty final class; it declares no fields, methods or explicit constructors.
 */
package com.mivorio.dev608382.app846836;

public final class Placeholder {
}
