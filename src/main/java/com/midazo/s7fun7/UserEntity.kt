package com.midazo.s7fun7

// The service's answers, as Gson reads them
class UserEntity {
    class DomainInfo(val code: String)

    class MineUserInfo(val code: String, val msg: String, val data: UserData)

    class UserData(val useracc: String, val password: String, val session_id: String, val user_id: String)
}
