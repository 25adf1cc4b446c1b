// Stand-in for the host's link policies: deleting a link's target clears the link.
package kotlinx.dnq.link

enum class OnDeletePolicy { CLEAR }
