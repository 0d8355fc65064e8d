// Stand-in for the maker's referential library, which can't be had here: one code of a Sandre list.
package fr.aquasys.daeau.referentials.sandreCode.model

case class SandreCode(code: Int, name: String)
