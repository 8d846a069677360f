/*
 * Error contract for permission failures, which redeclares errCode from IUniError as a mutable
 * Number.
 */
package uts.sdk.modules.mPermissionManager

import io.dcloud.uniapp.IUniError

/**
 * Module-specific permission errors reuse uni-app error shape.
 */
interface PermissionFail : IUniError {
	override var errCode: Number
}
