/*
 * Parts of a day that Common turns hours into for labels.
 */
package com.zalnovio.ubrowser;

enum DayPart {
    Morning,
    EarlyAfternoon,
    AfterNoon,
    Evening,
    Night
}
