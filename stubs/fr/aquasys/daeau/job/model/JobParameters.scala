// Stand-in for the maker's job library, which can't be had here: the parameters of a job.
package fr.aquasys.daeau.job.model

case class JobParameters(dataTypes: Option[Seq[String]])
