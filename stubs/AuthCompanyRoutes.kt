// 应用服务器替身的一部分：认证（auth/*）与企业（companies/*）接口。
package com.raldetro.stubs

import com.google.gson.JsonParser

internal fun StubServer.userJson(u: User) = linkedMapOf(
    "id" to u.id, "username" to u.username, "email" to u.email, "last_name" to u.lastName,
    "avatar" to u.avatar, "phone" to u.phone, "is_superuser" to false, "is_staff" to false,
    "professional_categories" to u.profCats.mapNotNull { sys.profCats[it] }.map(::profCatJson)
)

internal fun StubServer.companyJson(c: Company) = linkedMapOf(
    "id" to c.id, "name" to c.name, "description" to c.description, "address" to c.address,
    "phone" to c.phone, "email" to c.email, "website" to c.website, "member_count" to members(c.id).size
)

/** Reads a JSON array of professional category ids, keeping the known ones. */
internal fun StubServer.profCatIds(json: String): List<Int> = try {
    JsonParser.parseString(json).asJsonArray.map { it.asInt }.filter { it in sys.profCats }
} catch (e: Exception) { throw Fail("专业类别格式错误") }

internal fun StubServer.authCompanyRoutes() {
    route("POST", "api/auth/register/", public = true) {
        val username = str("username")?.trim().orEmpty()
        val email = str("email")?.trim().orEmpty()
        val password = str("password").orEmpty()
        val errors = linkedMapOf<String, List<String>>()
        if (username.isEmpty()) errors["username"] = listOf("用户名不能为空")
        else if (users.values.any { it.username == username }) errors["username"] = listOf("用户名已存在")
        if (!email.contains('@')) errors["email"] = listOf("邮箱格式不正确")
        else if (users.values.any { it.email.equals(email, true) }) errors["email"] = listOf("该邮箱已被注册")
        if (password.isEmpty()) errors["password"] = listOf("密码不能为空")
        else if (password != str("password_confirm")) errors["password_confirm"] = listOf("两次输入的密码不一致")
        if (errors.isNotEmpty()) throw Fail(errors.values.first().first(), 400, errors)
        val u = User(nextId(), username, email, str("last_name").orEmpty(), str("phone").orEmpty(), password)
        users[u.id] = u
        ok("message" to "注册成功", "user" to userJson(u), "is_superuser" to false, "token" to issueToken(u))
    }
    route("POST", "api/auth/login/", public = true) {
        val login = str("login")?.trim().orEmpty()
        val u = users.values.firstOrNull {
            (it.username == login || it.email.equals(login, true) || (it.phone.isNotEmpty() && it.phone == login)) &&
                it.password == str("password")
        } ?: throw Fail("用户名或密码错误")
        ok("message" to "登录成功", "user" to userJson(u), "token" to issueToken(u))
    }
    route("POST", "api/auth/logout/") {
        tokens.remove(token)
        ok("message" to "已退出登录")
    }
    route("GET", "api/auth/user/") { ok("data" to userJson(me)) }
    route("PUT", "api/auth/user/") {
        val email = text("email")?.trim()
        if (email != null && users.values.any { it !== me && it.email.equals(email, true) })
            throw Fail("该邮箱已被注册", errors = mapOf("email" to listOf("该邮箱已被注册")))
        text("last_name")?.let { me.lastName = it }
        email?.let { me.email = it }
        text("phone")?.let { me.phone = it }
        file("avatar")?.let { me.avatar = saveFile(it) }
        text("professional_category_ids")?.let { me.profCats = profCatIds(it) }
        ok("message" to "更新成功", "data" to userJson(me))
    }
    route("POST", "api/auth/change-password/") {
        if (str("old_password") != me.password) throw Fail("原密码错误")
        val new = need("new_password", "新密码")
        if (new != str("new_password_confirm")) throw Fail("两次输入的新密码不一致")
        me.password = new
        ok("message" to "密码修改成功")
    }

    route("GET", "api/companies/search/", public = true) {
        val k = q("keyword").orEmpty().trim()
        ok("companies" to companies.values.filter { it.name.contains(k, true) }.map { companyJson(it) })
    }
    route("GET", "api/companies/search-for-service/") {
        val k = q("keyword").orEmpty().trim()
        ok("companies" to companies.values.filter { it.id != me.companyId && it.name.contains(k, true) }.map {
            linkedMapOf("id" to it.id, "name" to it.name, "description" to it.description,
                "address" to it.address, "phone" to it.phone, "email" to it.email)
        })
    }
    route("POST", "api/companies/create/") {
        if (me.companyId != null) throw Fail("您已加入企业")
        val name = str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw Fail("企业名称不能为空", errors = mapOf("name" to listOf("企业名称不能为空")))
        if (companies.values.any { it.name == name }) throw Fail("企业名称已存在", errors = mapOf("name" to listOf("企业名称已存在")))
        val c = Company(nextId(), name, str("description"), str("address"), str("phone"), str("email"), str("website"))
        companies[c.id] = c
        me.companyId = c.id; me.role = "admin"; me.joinedAt = now()
        ok("message" to "企业创建成功", "company" to companyJson(c))
    }
    route("POST", "api/companies/join/") {
        val c = companies.find(int("company_id"), "企业")
        if (me.companyId != null) throw Fail("您已加入企业")
        me.companyId = c.id; me.role = "member"; me.joinedAt = now()
        ok("message" to "已加入企业")
    }
    route("GET", "api/companies/my/") {
        val c = companies[me.companyId]
        ok("company" to c?.let { companyJson(it) }, "role" to c?.let { me.role }, "can_edit" to (c != null && me.role == "admin"))
    }
}
