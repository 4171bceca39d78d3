/*
 * Battery events: a charge change, or the monitor being unregistered.
 */
package org.libsdl.app;

enum EBatteryEvent {
    E_BATTERY_CHANGED_EVENT,
    E_BATTERY_UNREGISTER_EVENT
}
