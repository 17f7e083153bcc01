/*
 * Names the three day settings: handover, weekend start and weekend end.
 */
package au.belrirex.app.ui

enum class DayField { HANDOVER, WEEKEND_START, WEEKEND_END }
