/*
 * Splits the ordered restriction list with groups and then lets passes ask the caller's predicate
 * whether every member of at least one group holds. The predicate is the only place a restriction
 * is actually checked, and the object keeps no state between calls.
 */
package com.brivatix.ai.data.restriction

import com.brivatix.ai.domain.model.campaign.Restriction

/**
 * Shared evaluation of a campaign's [Restriction] list.
 *
 * Each [Restriction] carries a [Restriction.logic_operator] ("AND"/"OR", null
 * defaults to AND) describing how it joins the restriction BEFORE it. This
 * yields a small expression evaluated as **OR-of-ANDs**: consecutive
 * AND-joined restrictions form a group (all must pass); an OR-joined
 * restriction starts a new group, and the whole campaign passes if ANY group
 * passes.
 *
 * With every join set AND (the default) this is exactly "all must hold".
 * An empty list does not pass, since it yields no groups.
 */
object RestrictionLogic {

    /**
     * Surrounding whitespace and letter case are ignored, so " or " counts as OR; anything else,
     * including null, "AND" or misspelt text, joins as AND.
     */
    private fun Restriction.joinsWithOr(): Boolean =
        logic_operator?.trim()?.equals("OR", ignoreCase = true) == true

    /** Group [restrictions] into OR-of-AND groups (the first group's join is irrelevant and ignored). */
    fun groups(restrictions: List<Restriction>): List<List<Restriction>> {
        if (restrictions.isEmpty()) return emptyList()
        val result = mutableListOf<List<Restriction>>()
        var current = mutableListOf<Restriction>()
        restrictions.forEachIndexed { i, r ->
            if (i == 0) {
                current.add(r)
            } else if (r.joinsWithOr()) {
                // An OR join closes the running group and starts a new one; for example, joins
                // [first, AND, OR, AND] on A, B, C, D give [[A, B], [C, D]].
                result.add(current)
                current = mutableListOf(r)
            } else {
                current.add(r)
            }
        }
        // The last group is never flushed inside the loop, so it is added here; it always holds at
        // least the final restriction.
        result.add(current)
        return result
    }

    /** True when [evaluate] passes the campaign under OR-of-ANDs logic. */
    fun passes(restrictions: List<Restriction>, evaluate: (Restriction) -> Boolean): Boolean =
        groups(restrictions).any { group -> group.all(evaluate) }
}
