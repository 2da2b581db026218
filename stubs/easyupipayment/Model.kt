// Part of the stand-in for the UPI payment library (see EasyUpiPayment.kt)
package dev.shreyaspatil.easyupipayment.model

enum class PaymentApp { ALL }

enum class TransactionStatus { SUCCESS, FAILURE, SUBMITTED }

data class TransactionDetails(val transactionId: String, val transactionStatus: TransactionStatus)
