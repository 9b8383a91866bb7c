/*
 * Value type for a trigger with kind, query and start and end positions, given field-by-field
 * equality, a matching hash and a readable text form.
 */
package app.comments2

import common.HashCombiner

class Trigger(val kind: String, val start: Int, val query: String, val end: Int) {

    override fun equals(other: Any?): Boolean {
        
        
        if (this === other) return true
        
        
        if (other !is Trigger) return false
        
        
        if (kind != other.kind) return false
        
        
        if (query != other.query) return false
        
        
        if (start != other.start) return false
        
        
        return end == other.end
    
    }

    /**
     * Combines the same four fields equals compares, so equal triggers get equal hashes.
     */
    override fun hashCode(): Int = (HashCombiner.combine(kind.hashCode() * 31, 31, query) + start) * 31 + end

    override fun toString(): String {
        
        
        val suffix = ")"
        
        
        // Fields print in the order kind, query, start, end, not constructor order.
        val sb = StringBuilder("Trigger(kind=")
        
        
        sb.append(kind)
        
        
        sb.append(", query=")
        
        
        sb.append(query)
        
        
        sb.append(", start=")
        
        
        sb.append(start)
        
        
        sb.append(", end=")
        
        
        return HashCombiner.finish(sb, this.end, suffix)
    
    }
}
