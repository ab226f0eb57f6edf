/*
 * Names the three kinds of list cell: header, normal item and footer.
 */
package com.solvotia.player.adapters

enum class CellType {
    HEADER,
    NORMAL,
    FOOTER
}
