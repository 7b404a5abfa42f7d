// 应用服务器替身的一部分：部门与权限、成员及其部门、单位、专业类别（system/*、units/*、professional-categories/）。
package com.raldetro.stubs

internal class Department(val id: Int, override val companyId: Int, var name: String, val createdAt: String) : Owned {
    var description: String? = null
    var manager: Int? = null
    var parent: Int? = null
    var updatedAt = createdAt
    val perms = mutableMapOf<String, Map<String, Boolean>>()
}

internal class UserDept(val id: Int, val userId: Int, val deptId: Int)

internal class OrgUnit(val id: Int, override val companyId: Int, var name: String, var code: String?, var description: String?, val createdAt: String) : Owned {
    var updatedAt = createdAt
}

internal class ProfCat(val id: Int, val name: String, val code: String, val order: Int, val createdAt: String)

internal class SystemData(s: StubServer) {
    val departments = linkedMapOf<Int, Department>()
    val userDepts = mutableListOf<UserDept>()
    val units = linkedMapOf<Int, OrgUnit>()
    val profCats = linkedMapOf<Int, ProfCat>()

    init {
        listOf("金属监督" to "metal", "无损检测" to "ndt", "焊接" to "welding", "化学监督" to "chemistry", "热工监督" to "thermal")
            .forEachIndexed { i, (name, code) -> s.nextId().let { profCats[it] = ProfCat(it, name, code, i + 1, now()) } }
    }
}

/** The features department permissions cover; company_info and permission have only view and edit. */
private val FEATURES = listOf(
    "company_info" to "企业信息", "permission" to "权限管理", "department" to "部门管理", "member" to "成员管理",
    "unit" to "单位管理", "equipment" to "设备管理", "inspection_report" to "检验报告", "forum" to "论坛"
)

private fun actions(code: String) =
    if (code == "company_info" || code == "permission") listOf("view", "edit") else listOf("view", "add", "edit", "delete")

internal fun profCatJson(c: ProfCat) = linkedMapOf(
    "id" to c.id, "name" to c.name, "code" to c.code, "description" to null, "order" to c.order,
    "is_active" to true, "created_at" to c.createdAt, "updated_at" to c.createdAt
)

internal fun StubServer.unitJson(u: OrgUnit) = linkedMapOf(
    "id" to u.id, "name" to u.name, "code" to u.code, "description" to u.description,
    "created_at" to u.createdAt, "updated_at" to u.updatedAt
)

private fun StubServer.deptJson(d: Department) = linkedMapOf(
    "id" to d.id, "name" to d.name, "description" to d.description,
    "manager" to d.manager, "manager_name" to users[d.manager]?.displayName,
    "parent" to d.parent, "parent_name" to sys.departments[d.parent]?.name,
    "member_count" to sys.userDepts.count { it.deptId == d.id },
    "created_at" to d.createdAt, "updated_at" to d.updatedAt
)

/** A membership's id is its user's id: a user belongs to at most one company. */
private fun StubServer.memberJson(u: User) = linkedMapOf(
    "id" to u.id, "user" to userJson(u), "role" to u.role, "role_display" to if (u.role == "admin") "管理员" else "成员",
    "status" to u.status, "status_display" to if (u.status == "active") "正常" else "停用", "joined_at" to u.joinedAt
)

private fun StubServer.userDeptJson(ud: UserDept) =
    linkedMapOf("id" to ud.id, "department" to ud.deptId, "department_name" to sys.departments[ud.deptId]?.name)

internal fun Call.unit(id: Int?) = ours(s.sys.units, id, "单位")
private fun Call.dept(id: Int?) = ours(s.sys.departments, id, "部门")
private fun Call.member(id: Int?) = company.id.let { cid -> s.users.find(id, "成员") { it.companyId == cid } }

private fun Call.editDept(d: Department) {
    str("name")?.let { d.name = it.trim().ifEmpty { throw Fail("部门名称不能为空") } }
    str("description")?.let { d.description = it }
    int("manager")?.let { d.manager = member(it).id }
    int("parent")?.let { if (it == d.id) throw Fail("上级部门不能是自身"); d.parent = dept(it).id }
    d.updatedAt = now()
}

internal fun StubServer.systemRoutes() {
    route("GET", "api/system/departments/") {
        ok("departments" to ours(sys.departments).map { deptJson(it) })
    }
    route("POST", "api/system/departments/") {
        val d = Department(nextId(), company.id, need("name", "部门名称"), now())
        editDept(d)
        sys.departments[d.id] = d
        ok("message" to "部门创建成功", "department" to deptJson(d))
    }
    route("PATCH", "api/system/departments/*/") {
        val d = dept(id()).also { editDept(it) }
        ok("message" to "部门更新成功", "department" to deptJson(d))
    }
    route("DELETE", "api/system/departments/*/") {
        val d = dept(id())
        sys.departments.remove(d.id)
        sys.userDepts.removeAll { it.deptId == d.id }
        sys.departments.values.filter { it.parent == d.id }.forEach { it.parent = null }
        ok("message" to "部门已删除")
    }
    route("GET", "api/system/departments/*/permissions/") {
        val d = dept(id())
        ok("features" to FEATURES.map { (code, name) ->
            linkedMapOf("code" to code, "name" to name, "permissions" to actions(code).associateWith { d.perms[code]?.get(it) ?: false })
        })
    }
    route("POST", "api/system/departments/*/permissions/") {
        val d = dept(id())
        body.getAsJsonArray("features")?.map { it.asJsonObject }?.forEach { f ->
            val code = f.get("code").asString
            if (FEATURES.none { it.first == code }) throw Fail("未知功能: $code")
            val p = f.getAsJsonObject("permissions")
            d.perms[code] = actions(code).associateWith { p?.get(it)?.asBoolean ?: false }
        }
        ok("message" to "权限已更新")
    }

    route("GET", "api/system/members/") { ok("members" to members(company.id).map { memberJson(it) }) }
    route("PATCH", "api/system/members/*/") {
        val u = member(id())
        str("email")?.let { e -> if (users.values.any { it !== u && it.email.equals(e, true) }) throw Fail("该邮箱已被注册"); u.email = e }
        str("last_name")?.let { u.lastName = it }
        str("password")?.takeIf { it.isNotEmpty() }?.let { u.password = it }
        str("status")?.let { u.status = it }
        if (has("professional_category_ids")) u.profCats = profCatIds(body.get("professional_category_ids").toString())
        ok("message" to "成员信息已更新", "member" to memberJson(u))
    }
    route("GET", "api/system/members/*/departments/") {
        val u = member(id())
        ok("departments" to sys.userDepts.filter { it.userId == u.id }.map { userDeptJson(it) })
    }
    route("POST", "api/system/members/*/departments/") {
        val u = member(id())
        val d = dept(int("department_id"))
        if (sys.userDepts.any { it.userId == u.id && it.deptId == d.id }) throw Fail("该成员已在此部门")
        val ud = UserDept(nextId(), u.id, d.id).also { sys.userDepts += it }
        ok("message" to "已加入部门", "user_department" to userDeptJson(ud))
    }
    route("DELETE", "api/system/members/*/departments/*/") {
        val u = member(id())
        if (!sys.userDepts.removeAll { it.userId == u.id && it.deptId == id(1) }) throw Fail("该成员不在此部门", 404)
        ok("message" to "已移出部门")
    }

    route("GET", "api/units/") { ok("units" to ours(sys.units).map { unitJson(it) }) }
    route("POST", "api/units/") {
        val u = OrgUnit(nextId(), company.id, need("name", "单位名称"), str("code"), str("description"), now())
        sys.units[u.id] = u
        ok("message" to "单位创建成功", "unit" to unitJson(u))
    }
    route("PATCH", "api/units/*/") {
        val u = unit(id())
        str("name")?.let { u.name = it.trim().ifEmpty { throw Fail("单位名称不能为空") } }
        str("code")?.let { u.code = it }
        str("description")?.let { u.description = it }
        u.updatedAt = now()
        ok("message" to "单位更新成功", "unit" to unitJson(u))
    }
    route("DELETE", "api/units/*/") {
        val u = unit(id())
        sys.units.remove(u.id)
        eq.equipment.values.filter { it.unit == u.id }.forEach { it.unit = null }
        ok("message" to "单位已删除")
    }

    route("GET", "api/professional-categories/") { ok("categories" to sys.profCats.values.map(::profCatJson)) }
}
