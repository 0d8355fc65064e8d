// Stand-in for the maker's job library, which can't be had here: one pluviometry value to import.
package fr.aquasys.daeau.job.model

import org.joda.time.DateTime

case class PluviometryData(date: DateTime, hour: DateTime, value: Double, dataType: Int)
