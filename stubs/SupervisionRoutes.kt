// 应用服务器替身的一部分：检验报告、报告类型、服务公司、无损检测（设备搜索、焊口、检测方法、检测记录）与监检计划。
package com.raldetro.stubs

import java.time.LocalDate
import java.time.temporal.ChronoUnit

internal class Report(val id: Int, override val companyId: Int, val createdBy: Int, val createdAt: String) : Owned {
    var title = ""
    var reportNumber: String? = null
    var reportType: Int? = null
    var inspectionDate: String? = null
    var description: String? = null
    var status = "draft"
    var unit: Int? = null
    var equipment: Int? = null
    var serviceCompany: Int? = null
    var attachmentUrl: String? = null
    var attachmentName: String? = null
    var attachmentSize: Long? = null
    var updatedAt = createdAt
}

internal class ServiceCompany(val id: Int, override val companyId: Int, val name: String, val linked: Int?, val createdBy: Int, val createdAt: String) : Owned {
    var description: String? = null
    var expiryDate: String? = null
    var updatedAt = createdAt
}

internal class TestRecord(
    val id: Int, val weldId: Int, val reportId: Int, val testDate: String, val method: String,
    val result: String?, val description: String?, val createdBy: Int, val createdAt: String
)

internal class PlanItem(val id: Int, val equipmentId: Int, val componentId: Int?, val weldId: Int?, val lastTestDate: String?, val cycleMonths: Int?)

internal class Plan(
    val id: Int, override val companyId: Int, val unit: Int?, val planType: String, val title: String,
    val description: String?, val status: String, val items: List<PlanItem>, val createdAt: String
) : Owned

/** A row of a fixed lookup list (report types, test methods). */
internal class Lookup(val id: Int, val name: String, val code: String, val order: Int)

internal class SupervisionData(s: StubServer) {
    val reports = linkedMapOf<Int, Report>()
    val active = mutableMapOf<Int, Int>() // user id → active report id
    val serviceCompanies = linkedMapOf<Int, ServiceCompany>()
    val records = linkedMapOf<Int, TestRecord>()
    val plans = linkedMapOf<Int, Plan>()
    val reportTypes = lookups(s, "定期检验报告" to "periodic", "监督检验报告" to "supervision", "无损检测报告" to "ndt", "金相检验报告" to "metallography")
    val testMethods = lookups(s, "射线检测" to "RT", "超声检测" to "UT", "磁粉检测" to "MT", "渗透检测" to "PT")

    private fun lookups(s: StubServer, vararg rows: Pair<String, String>) =
        rows.mapIndexed { i, (name, code) -> Lookup(s.nextId(), name, code, i + 1) }
}

private val REPORT_STATUS = mapOf("draft" to "草稿", "submitted" to "已提交", "approved" to "已审核", "archived" to "已归档")
private val PLAN_TYPES = mapOf("custom" to "自定义计划", "cycle" to "周期计划", "standard" to "标准计划")
private val PLAN_STATUS = mapOf("draft" to "草稿", "active" to "执行中", "completed" to "已完成")

private fun lookupJson(l: Lookup) =
    linkedMapOf("id" to l.id, "name" to l.name, "code" to l.code, "description" to null, "order" to l.order, "is_active" to true)

private fun StubServer.reportJson(r: Report, viewer: User) = linkedMapOf(
    "id" to r.id, "company" to r.companyId, "company_name" to companies[r.companyId]?.name,
    "unit" to r.unit, "unit_name" to sys.units[r.unit]?.name,
    "equipment" to r.equipment, "equipment_name" to eq.equipment[r.equipment]?.name,
    "service_company" to r.serviceCompany, "service_company_name" to sup.serviceCompanies[r.serviceCompany]?.name,
    "title" to r.title, "report_number" to r.reportNumber,
    "report_type" to r.reportType, "report_type_name" to sup.reportTypes.firstOrNull { it.id == r.reportType }?.name,
    "inspection_date" to r.inspectionDate, "description" to r.description,
    "status" to r.status, "status_display" to (REPORT_STATUS[r.status] ?: r.status),
    "attachment" to r.attachmentUrl, "attachment_url" to r.attachmentUrl, "attachment_name" to r.attachmentName,
    "attachment_size" to r.attachmentSize, "is_active" to (sup.active[viewer.id] == r.id),
    "created_by" to r.createdBy, "created_by_name" to users[r.createdBy]?.displayName,
    "created_at" to r.createdAt, "updated_at" to r.updatedAt
)

private fun StubServer.serviceCompanyJson(c: ServiceCompany) = linkedMapOf(
    "id" to c.id, "company" to c.companyId, "company_name" to companies[c.companyId]?.name,
    "service_company_name" to c.name, "service_company" to c.linked,
    "service_company_name_display" to (companies[c.linked]?.name ?: c.name), "description" to c.description,
    "expiry_date" to c.expiryDate, "is_expired" to (c.expiryDate?.let { it < today() } ?: false),
    "created_by" to c.createdBy, "created_by_name" to users[c.createdBy]?.displayName,
    "created_at" to c.createdAt, "updated_at" to c.updatedAt
)

private fun StubServer.latestTest(w: Weld) = sup.records.values.filter { it.weldId == w.id }.maxOfOrNull { it.testDate }

private fun StubServer.ndtWeldJson(w: Weld) = eq.components[w.component].let { c ->
    linkedMapOf(
        "id" to w.id, "equipment" to w.equipmentId, "equipment_name" to eq.equipment[w.equipmentId]?.name,
        "component" to w.component, "component_code" to c?.code, "component_name" to c?.name,
        "weld_number" to w.number, "display_name" to weldDisplay(w), "description" to w.description,
        "latest_test_date" to latestTest(w)
    )
}

private fun StubServer.recordJson(r: TestRecord) = linkedMapOf(
    "id" to r.id, "weld_location_id" to r.weldId, "weld_location_display" to eq.welds[r.weldId]?.let { weldDisplay(it) },
    "inspection_report" to r.reportId, "inspection_report_title" to sup.reports[r.reportId]?.title,
    "test_date" to r.testDate, "test_method" to r.method,
    "test_method_display" to (sup.testMethods.firstOrNull { it.code == r.method }?.name ?: r.method),
    "result" to r.result, "description" to r.description,
    "created_by_name" to users[r.createdBy]?.displayName, "created_at" to r.createdAt
)

private fun StubServer.planJson(p: Plan) = linkedMapOf(
    "id" to p.id, "unit" to p.unit, "unit_name" to sys.units[p.unit]?.name,
    "plan_type" to p.planType, "plan_type_display" to PLAN_TYPES[p.planType], "title" to p.title,
    "description" to p.description, "status" to p.status, "status_display" to PLAN_STATUS[p.status],
    "item_count" to p.items.size, "items" to p.items.map { i ->
        val c = eq.components[i.componentId]
        linkedMapOf(
            "id" to i.id, "equipment_name" to eq.equipment[i.equipmentId]?.name, "component_code" to c?.code,
            "component_name" to c?.name, "weld_location_display" to eq.welds[i.weldId]?.let { weldDisplay(it) },
            "last_test_date" to i.lastTestDate, "cycle_months" to i.cycleMonths,
            "next_due_date" to i.lastTestDate?.let { d -> i.cycleMonths?.let { LocalDate.parse(d).plusMonths(it.toLong()).toString() } }
        )
    },
    "created_at" to p.createdAt, "updated_at" to p.createdAt
)

private fun Call.report(id: Int?) = ours(s.sup.reports, id, "检验报告")
private fun Call.serviceCompany(id: Int?) = ours(s.sup.serviceCompanies, id, "服务公司")
private fun Call.weldOf(id: Int?) = s.eq.welds.find(id, "焊口") { equipment(it.equipmentId); true }

/** Applies the text parts present in a report form; an empty id part clears that link. */
private fun Call.editReport(r: Report) {
    fun ref(k: String, check: (Int) -> Unit) = text(k)?.let { v -> v.trim().toIntOrNull()?.also(check) }
    text("title")?.let { r.title = it.trim().ifEmpty { throw Fail("报告标题不能为空") } }
    text("report_number")?.let { r.reportNumber = it }
    if (text("report_type") != null) r.reportType = ref("report_type") { id -> s.sup.reportTypes.firstOrNull { it.id == id } ?: throw Fail("报告类型不存在", 404) }
    text("inspection_date")?.let { r.inspectionDate = checkDate(it.ifBlank { null }, "检验日期") }
    text("description")?.let { r.description = it }
    text("status")?.let { r.status = it }
    if (text("unit") != null) r.unit = ref("unit") { unit(it) }
    if (text("equipment") != null) r.equipment = ref("equipment") { equipment(it) }
    if (text("service_company") != null) r.serviceCompany = ref("service_company") { serviceCompany(it) }
    file("attachment")?.let { r.attachmentUrl = s.saveFile(it); r.attachmentName = it.fileName; r.attachmentSize = it.bytes.size.toLong() }
    r.updatedAt = now()
}

internal fun StubServer.supervisionRoutes() {
    route("GET", "api/inspection-reports/") {
        val unit = q("unit_id")?.toIntOrNull(); val equipment = q("equipment_id")?.toIntOrNull(); val status = q("status")
        ok("reports" to ours(sup.reports).filter {
            (unit == null || it.unit == unit) && (equipment == null || it.equipment == equipment) &&
                (status.isNullOrEmpty() || it.status == status)
        }.sortedByDescending { it.id }.map { reportJson(it, me) })
    }
    route("POST", "api/inspection-reports/") {
        if (text("title").isNullOrBlank()) throw Fail("报告标题不能为空")
        val r = Report(nextId(), company.id, me.id, now()).also { editReport(it) }
        sup.reports[r.id] = r
        ok("message" to "检验报告创建成功", "data" to reportJson(r, me))
    }
    route("GET", "api/inspection-reports/*/") { ok("data" to reportJson(report(id()), me)) }
    route("PATCH", "api/inspection-reports/*/") {
        val r = report(id()).also { editReport(it) }
        ok("message" to "检验报告更新成功", "data" to reportJson(r, me))
    }
    route("DELETE", "api/inspection-reports/*/") {
        val r = report(id())
        sup.reports.remove(r.id)
        sup.active.values.removeAll { it == r.id }
        ok("message" to "检验报告已删除")
    }
    route("POST", "api/inspection-reports/active/") {
        val r = report(int("report_id"))
        sup.active[me.id] = r.id
        ok("message" to "已设为当前报告", "report" to reportJson(r, me))
    }
    route("GET", "api/inspection-reports/active/") {
        ok("report" to sup.reports[sup.active[me.id]]?.let { reportJson(it, me) })
    }
    route("GET", "api/report-types/") { ok("report_types" to sup.reportTypes.map(::lookupJson)) }

    route("GET", "api/service-companies/") {
        ok("service_companies" to ours(sup.serviceCompanies).map { serviceCompanyJson(it) })
    }
    route("POST", "api/service-companies/") {
        val name = need("service_company_name", "服务公司名称")
        if (ours(sup.serviceCompanies).any { it.name == name }) throw Fail("该服务公司已存在")
        val c = ServiceCompany(nextId(), company.id, name, companies.values.firstOrNull { it.name == name }?.id, me.id, now())
        c.description = str("description")
        sup.serviceCompanies[c.id] = c
        ok("message" to "服务公司创建成功", "data" to serviceCompanyJson(c))
    }
    route("GET", "api/service-companies/*/") { ok("data" to serviceCompanyJson(serviceCompany(id()))) }
    route("PATCH", "api/service-companies/*/") {
        val c = serviceCompany(id())
        str("expiry_date")?.let { c.expiryDate = checkDate(it.ifBlank { null }, "到期日期") }
        str("description")?.let { c.description = it }
        c.updatedAt = now()
        ok("message" to "服务公司更新成功", "data" to serviceCompanyJson(c))
    }
    route("DELETE", "api/service-companies/*/") {
        sup.serviceCompanies.remove(serviceCompany(id()).id)
        ok("message" to "服务公司已删除")
    }

    route("GET", "api/nondestructive-test/equipment-search/") {
        val unitId = q("unit_id")?.toIntOrNull()
        val k = q("keyword").orEmpty().trim()
        val items = ours(eq.equipment).filter { unitOf(it) == unitId }.flatMap { e ->
            val comps = eq.components.values.filter { it.equipmentId == e.id }
            val hit = e.name.contains(k, true) || e.code.orEmpty().contains(k, true)
            if (comps.isEmpty()) listOfNotNull(if (hit) linkedMapOf("id" to e.id, "name" to e.name, "component_id" to null,
                "component_code" to null, "component_name" to null, "display_name" to e.name) else null)
            else comps.filter { hit || it.code.contains(k, true) || it.name.orEmpty().contains(k, true) }.map { c ->
                linkedMapOf("id" to e.id, "name" to e.name, "component_id" to c.id, "component_code" to c.code,
                    "component_name" to c.name, "display_name" to listOfNotNull(e.name, c.code, c.name).joinToString(" - "))
            }
        }
        ok("equipments" to items)
    }
    route("GET", "api/nondestructive-test/weld-locations/") {
        val e = equipment(q("equipment_id")?.toIntOrNull())
        val comp = q("component_id")?.toIntOrNull()
        ok("weld_locations" to eq.welds.values.filter { it.equipmentId == e.id && (comp == null || it.component == comp) }.map { ndtWeldJson(it) })
    }
    route("GET", "api/nondestructive-test/weld-locations/*/history/") {
        val w = weldOf(id())
        ok("weld_location" to ndtWeldJson(w), "test_records" to sup.records.values.filter { it.weldId == w.id }
            .sortedWith(compareByDescending<TestRecord> { it.testDate }.thenByDescending { it.id }).map { recordJson(it) })
    }
    route("GET", "api/test-methods/") { ok("test_methods" to sup.testMethods.map(::lookupJson)) }
    route("POST", "api/nondestructive-test/records/") {
        val r = report(int("inspection_report_id"))
        val welds = body.getAsJsonArray("weld_location_ids")?.map { weldOf(it.asInt) }.orEmpty()
        if (welds.isEmpty()) throw Fail("请选择焊口")
        val date = checkDate(need("test_date", "检测日期"), "检测日期")!!
        val methods = body.getAsJsonArray("test_methods")?.map { it.asString } ?: listOfNotNull(str("test_method"))
        if (methods.isEmpty()) throw Fail("请选择检测方法")
        methods.forEach { m -> if (sup.testMethods.none { it.code == m }) throw Fail("检测方法不存在: $m") }
        val created = welds.flatMap { w -> methods.map { m ->
            TestRecord(nextId(), w.id, r.id, date, m, str("result"), str("description"), me.id, now()).also { sup.records[it.id] = it }
        } }
        ok("message" to "已创建 ${created.size} 条检测记录", "records" to created.map { recordJson(it) })
    }

    route("GET", "api/supervision-plans/") {
        ok("plans" to ours(sup.plans).sortedByDescending { it.id }.map { planJson(it) })
    }
    route("POST", "api/supervision-plans/") {
        val title = need("title", "计划名称")
        val unitId = int("unit")?.let { unit(it).id }
        val items = body.getAsJsonArray("items")?.map { it.asJsonObject }.orEmpty().map { o ->
            fun v(k: String) = o.get(k)?.takeUnless { it.isJsonNull }?.asString
            PlanItem(nextId(), equipment(v("equipment_id")?.toIntOrNull()).id, v("component_id")?.toIntOrNull(),
                v("weld_location_id")?.toIntOrNull(), checkDate(v("last_test_date"), "上次检测日期"), v("cycle_months")?.toDoubleOrNull()?.toInt())
        }
        val p = Plan(nextId(), company.id, unitId, str("plan_type") ?: "custom", title, str("description"), str("status") ?: "draft", items, now())
        sup.plans[p.id] = p
        ok("message" to "监检计划创建成功", "plan" to planJson(p))
    }
    route("GET", "api/supervision-plans/overdue-components/") {
        val u = unit(q("unit_id")?.toIntOrNull())
        val now = LocalDate.now()
        ok("items" to ours(eq.equipment).filter { unitOf(it) == u.id }.flatMap { e ->
            val cycle = cycleOf(e) ?: return@flatMap emptyList()
            eq.welds.values.filter { it.equipmentId == e.id }.mapNotNull { w ->
                val last = latestTest(w)
                val due = last?.let { LocalDate.parse(it).plusMonths(cycle.toLong()) }
                if (due != null && !due.isBefore(now)) return@mapNotNull null
                val c = eq.components[w.component]
                linkedMapOf(
                    "equipment_id" to e.id, "equipment_name" to e.name, "component_id" to c?.id, "component_code" to c?.code,
                    "component_name" to c?.name, "weld_location_id" to w.id, "weld_location_display" to weldDisplay(w),
                    "last_test_date" to last, "cycle_months" to cycle, "days_overdue" to due?.let { ChronoUnit.DAYS.between(it, now).toInt() }
                )
            }
        })
    }
}
