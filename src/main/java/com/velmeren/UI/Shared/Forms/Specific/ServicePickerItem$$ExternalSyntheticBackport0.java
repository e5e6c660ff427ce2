/*
 * Declares an empty final class with no members, state or behavior.
 */
package com.velmeren.UI.Shared.Forms.Specific;

public final class ServicePickerItem$$ExternalSyntheticBackport0 {
}
