/*
 * Defines three access levels: ADMIN, OPERATOR and NONE.
 */
package com.lorrozo.app.data

enum class Role { ADMIN, OPERATOR, NONE }
