package live.xproject.xplay.core

import live.xproject.xplay.data.model.UserInfo

/** The provider's refusal of the account, with its detail for the user. */
data class AccountIssue(val detail: String)

object AccountState {
    /** The refusal when auth is not 1 or the status is other than Active: its message, else its status. */
    fun refusal(user: UserInfo): AccountIssue? =
        if (user.auth == 1 && user.status?.equals("Active", ignoreCase = true) != false) null
        else AccountIssue(user.message?.ifBlank { null } ?: user.status.orEmpty())
}
