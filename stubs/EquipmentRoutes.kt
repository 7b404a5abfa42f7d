// 应用服务器替身的一部分：设备分类、规格与规格值、设备树、照片、部件、焊口位置、3D 照片与模型。
package com.raldetro.stubs

internal class Category(val id: Int, override val companyId: Int, var name: String, var order: Int, val createdAt: String) : Owned {
    var code: String? = null
    var description: String? = null
    var updatedAt = createdAt
}

internal class Spec(val id: Int, val categoryId: Int, var name: String, val createdAt: String) {
    var dataType = "text"
    var unit: String? = null
    var isRequired = false
    var defaultValue: String? = null
    var order = 0
    var updatedAt = createdAt
}

internal class SpecValue(val id: Int, val equipmentId: Int, val specId: Int, var value: String, val createdAt: String)

internal class Equipment(val id: Int, override val companyId: Int, var name: String, val createdAt: String) : Owned {
    var code: String? = null
    var category: String? = null
    var description: String? = null
    var location: String? = null
    var status = "normal"
    var unit: Int? = null
    var parent: Int? = null
    var cycle: Int? = null
    var fullPeriod: Int? = null
    var activeComponent: Int? = null
    var updatedAt = createdAt
}

internal class Photo(val id: Int, val equipmentId: Int, val name: String, val url: String, val createdAt: String)

internal class Component(val id: Int, val equipmentId: Int, var code: String, var name: String?, var description: String?)

internal class Weld(val id: Int, val photoId: Int, val equipmentId: Int, var number: String, var x: Float, var y: Float, val createdBy: Int, val createdAt: String) {
    var component: Int? = null
    var description: String? = null
}

internal class Model3D(val id: Int, val equipmentId: Int, val name: String) {
    var polls = 0
    var fileUrl = ""
}

internal class EquipmentData {
    val categories = linkedMapOf<Int, Category>()
    val specs = linkedMapOf<Int, Spec>()
    val specValues = linkedMapOf<Int, SpecValue>()
    val equipment = linkedMapOf<Int, Equipment>()
    val photos = linkedMapOf<Int, Photo>()
    val photos3d = mutableMapOf<Int, MutableList<String>>()
    val components = linkedMapOf<Int, Component>()
    val welds = linkedMapOf<Int, Weld>()
    val models = linkedMapOf<Int, Model3D>()
}

private val DEFAULT_CATEGORIES = listOf("锅炉", "汽轮机", "发电机", "压力容器", "压力管道", "阀门")
private val STATUS = mapOf("normal" to "正常", "maintenance" to "检修中", "fault" to "故障", "stopped" to "停用", "scrapped" to "报废")

/** The unit and inspection cycle of an equipment, taken from its nearest ancestor when it has none. */
internal fun StubServer.unitOf(e: Equipment): Int? = e.unit ?: eq.equipment[e.parent]?.let { unitOf(it) }
internal fun StubServer.cycleOf(e: Equipment): Int? = e.cycle ?: eq.equipment[e.parent]?.let { cycleOf(it) }
internal fun StubServer.weldDisplay(w: Weld) = eq.components[w.component]?.let { "${it.code}-${w.number}" } ?: w.number

private fun StubServer.categoryJson(c: Category) = linkedMapOf(
    "id" to c.id, "name" to c.name, "description" to c.description, "order" to c.order,
    "created_at" to c.createdAt, "updated_at" to c.updatedAt
)

private fun specJson(s: Spec) = linkedMapOf(
    "id" to s.id, "name" to s.name, "data_type" to s.dataType,
    "data_type_display" to mapOf("text" to "文本", "number" to "数字", "date" to "日期", "boolean" to "是/否")[s.dataType],
    "unit" to s.unit, "is_required" to s.isRequired, "default_value" to s.defaultValue, "order" to s.order,
    "created_at" to s.createdAt, "updated_at" to s.updatedAt
)

internal fun StubServer.equipmentJson(e: Equipment): Map<String, Any?> = linkedMapOf(
    "id" to e.id, "name" to e.name, "code" to e.code, "category" to e.category,
    "category_name" to eq.categories[e.category?.toIntOrNull()]?.name, "description" to e.description,
    "location" to e.location, "status" to e.status, "status_display" to (STATUS[e.status] ?: e.status),
    "unit" to e.unit, "unit_name" to sys.units[e.unit]?.name, "parent" to e.parent,
    "children" to eq.equipment.values.filter { it.parent == e.id }.map { equipmentJson(it) },
    "spec_values" to eq.specValues.values.filter { it.equipmentId == e.id }.map {
        linkedMapOf("id" to it.id, "spec_name" to eq.specs[it.specId]?.name, "value" to it.value, "created_at" to it.createdAt)
    },
    "inspection_cycle_months" to e.cycle, "full_inspection_period_months" to e.fullPeriod,
    "created_at" to e.createdAt, "updated_at" to e.updatedAt
)

private fun componentJson(c: Component?) = c?.let {
    linkedMapOf("id" to it.id, "code" to it.code, "name" to it.name, "description" to it.description, "numbers" to emptyList<Any>())
}

private fun StubServer.weldJson(w: Weld) = linkedMapOf(
    "id" to w.id, "equipment" to w.equipmentId, "equipment_name" to eq.equipment[w.equipmentId]?.name,
    "photo" to w.photoId, "photo_name" to eq.photos[w.photoId]?.name, "component" to w.component,
    "component_code" to eq.components[w.component]?.code,
    "component_number_display" to (eq.components[w.component]?.let { listOfNotNull(it.code, it.name).joinToString(" ") } ?: ""),
    "weld_number" to w.number, "x_coordinate" to w.x, "y_coordinate" to w.y, "description" to w.description,
    "created_by" to w.createdBy, "created_by_name" to users[w.createdBy]?.displayName, "created_at" to w.createdAt
)

private fun photoJson(p: Photo) = linkedMapOf(
    "id" to p.id, "name" to p.name, "file_url" to p.url, "thumbnail_url" to p.url,
    "taken_at" to null, "description" to null, "created_at" to p.createdAt
)

private fun modelJson(m: Model3D) = linkedMapOf("id" to m.id, "name" to m.name, "file_url" to m.fileUrl)

internal fun Call.equipment(id: Int?) = ours(s.eq.equipment, id, "设备")
private fun Call.category(id: Int?) = ours(s.eq.categories, id, "设备分类")
private fun Call.spec(id: Int?) = s.eq.specs.find(id, "规格") { category(it.categoryId); true }
private fun Call.component(id: Int?) = s.eq.components.find(id, "部件") { equipment(it.equipmentId); true }
private fun Call.photo(id: Int?) = s.eq.photos.find(id, "照片") { equipment(it.equipmentId); true }
private fun Call.weld(id: Int?) = s.eq.welds.find(id, "焊口") { equipment(it.equipmentId); true }
private fun Call.model(eqId: Int, id: Int) = s.eq.models.find(id, "3D模型") { it.equipmentId == equipment(eqId).id }
private fun Call.companyCategories() = ours(s.eq.categories).sortedWith(compareBy({ it.order }, { it.id }))

/** Applies the equipment fields present in the body (create, update and child creation share it). */
private fun Call.editEquipment(e: Equipment, o: com.google.gson.JsonObject = body) {
    fun v(k: String) = o.get(k)?.takeUnless { it.isJsonNull }?.asString
    v("name")?.let { e.name = it.trim().ifEmpty { throw Fail("设备名称不能为空") } }
    v("code")?.let { e.code = it }
    v("category")?.let { c -> e.category = c.ifBlank { null }?.also { category(it.toIntOrNull()) } }
    v("description")?.let { e.description = it }
    v("location")?.let { e.location = it }
    v("status")?.let { e.status = it }
    v("unit")?.let { e.unit = unit(it.toInt()).id }
    v("inspection_cycle_months")?.let { e.cycle = it.toInt() }
    v("full_inspection_period_months")?.let { e.fullPeriod = it.toInt() }
    e.updatedAt = now()
}

internal fun StubServer.equipmentRoutes() {
    route("GET", "api/equipment-categories/") { ok("categories" to companyCategories().map { categoryJson(it) }) }
    route("POST", "api/equipment-categories/") {
        val name = need("name", "分类名称")
        if (companyCategories().any { it.name == name }) throw Fail("分类名称已存在")
        val c = Category(nextId(), company.id, name, (companyCategories().maxOfOrNull { it.order } ?: 0) + 1, now())
        c.code = str("code"); c.description = str("description")
        eq.categories[c.id] = c
        ok("message" to "分类创建成功", "category" to categoryJson(c))
    }
    route("PATCH", "api/equipment-categories/*/") {
        val c = category(id())
        str("name")?.let { n -> if (companyCategories().any { it !== c && it.name == n }) throw Fail("分类名称已存在"); c.name = n }
        str("code")?.let { c.code = it }
        str("description")?.let { c.description = it }
        c.updatedAt = now()
        ok("message" to "分类更新成功", "category" to categoryJson(c))
    }
    route("DELETE", "api/equipment-categories/*/") {
        val c = category(id())
        eq.categories.remove(c.id)
        val specIds = eq.specs.values.filter { it.categoryId == c.id }.map { it.id }.toSet()
        eq.specs.keys.removeAll(specIds)
        eq.specValues.values.removeAll { it.specId in specIds }
        ok("message" to "分类已删除")
    }
    route("POST", "api/equipment-categories/initialize/") {
        DEFAULT_CATEGORIES.filter { n -> companyCategories().none { it.name == n } }.forEach { n ->
            val c = Category(nextId(), company.id, n, (companyCategories().maxOfOrNull { it.order } ?: 0) + 1, now())
            eq.categories[c.id] = c
        }
        ok("message" to "默认分类已初始化", "categories" to companyCategories().map { categoryJson(it) })
    }
    route("POST", "api/equipment-categories/order/") {
        val order = body.getAsJsonObject("order") ?: throw Fail("排序不能为空")
        order.entrySet().forEach { (id, n) -> category(id.toIntOrNull()).apply { this.order = n.asInt; updatedAt = now() } }
        ok("message" to "排序已更新")
    }
    route("GET", "api/equipment-categories/*/specs/") {
        val c = category(id())
        ok("specs" to eq.specs.values.filter { it.categoryId == c.id }.sortedBy { it.order }.map(::specJson))
    }
    route("POST", "api/equipment-categories/*/specs/") {
        val c = category(id())
        val items = body.getAsJsonArray("specs")?.map { it.asJsonObject }.orEmpty()
        if (items.isEmpty()) throw Fail("规格不能为空")
        val created = items.map { o ->
            fun v(k: String) = o.get(k)?.takeUnless { it.isJsonNull }?.asString
            Spec(nextId(), c.id, v("name")?.trim()?.ifEmpty { null } ?: throw Fail("规格名称不能为空"), now()).apply {
                dataType = v("data_type") ?: "text"; unit = v("unit"); isRequired = v("is_required") == "true"
                defaultValue = v("default_value"); order = v("order")?.toDouble()?.toInt() ?: 0
            }
        }
        created.forEach { eq.specs[it.id] = it }
        ok("message" to "规格创建成功", "spec" to specJson(created.first()), "specs" to created.map(::specJson))
    }
    route("GET", "api/equipment-categories/*/equipment-spec-values/") {
        val c = category(id())
        ok("equipment_spec_values" to ours(eq.equipment).filter { it.category == c.id.toString() }.map { e ->
            linkedMapOf("equipment_id" to e.id, "equipment_name" to e.name, "spec_values" to
                eq.specValues.values.filter { it.equipmentId == e.id }.mapNotNull { v -> eq.specs[v.specId]?.let { sp ->
                    linkedMapOf("spec_id" to sp.id, "spec_name" to sp.name, "spec_unit" to sp.unit, "value" to v.value)
                } })
        })
    }
    route("PATCH", "api/equipment-specs/*/") {
        val sp = spec(id())
        str("name")?.let { sp.name = it.trim().ifEmpty { throw Fail("规格名称不能为空") } }
        str("data_type")?.let { sp.dataType = it }
        str("unit")?.let { sp.unit = it }
        str("default_value")?.let { sp.defaultValue = it }
        str("is_required")?.let { sp.isRequired = it == "true" }
        int("order")?.let { sp.order = it }
        sp.updatedAt = now()
        ok("message" to "规格更新成功", "spec" to specJson(sp))
    }
    route("DELETE", "api/equipment-specs/*/") {
        val sp = spec(id())
        eq.specs.remove(sp.id)
        eq.specValues.values.removeAll { it.specId == sp.id }
        ok("message" to "规格已删除")
    }
    route("POST", "api/equipment/*/spec-values/") {
        val e = equipment(id())
        val specs = eq.specs.values.filter { it.categoryId.toString() == e.category }
        body.getAsJsonObject("spec_values")?.entrySet()?.forEach { (key, value) ->
            val sp = specs.firstOrNull { it.id.toString() == key || it.name == key } ?: throw Fail("规格不存在: $key")
            val old = eq.specValues.values.firstOrNull { it.equipmentId == e.id && it.specId == sp.id }
            if (old != null) old.value = value.asString
            else nextId().let { eq.specValues[it] = SpecValue(it, e.id, sp.id, value.asString, now()) }
        }
        ok("message" to "规格值已保存")
    }
    route("GET", "api/equipment/*/spec-values/") {
        val e = equipment(id())
        ok("spec_values" to eq.specs.values.filter { it.categoryId.toString() == e.category }.sortedBy { it.order }.map { sp ->
            val v = eq.specValues.values.firstOrNull { it.equipmentId == e.id && it.specId == sp.id }
            linkedMapOf("spec_id" to sp.id, "spec_name" to sp.name, "spec_data_type" to sp.dataType, "spec_unit" to sp.unit,
                "spec_default_value" to sp.defaultValue, "spec_is_required" to sp.isRequired, "value_id" to v?.id, "value" to v?.value)
        })
    }

    route("GET", "api/equipment/tree/") {
        // Every equipment of the company, each with its subtree: the app finds children by their parent id.
        ok("equipments" to ours(eq.equipment).map { equipmentJson(it) })
    }
    route("POST", "api/equipment/") {
        val e = Equipment(nextId(), company.id, need("name", "设备名称"), now())
        int("parent")?.let { e.parent = equipment(it).id }
        editEquipment(e)
        eq.equipment[e.id] = e
        ok("message" to "设备创建成功", "equipment" to equipmentJson(e))
    }
    route("PATCH", "api/equipment/*/") {
        val e = equipment(id()).also { editEquipment(it) }
        ok("message" to "设备更新成功", "equipment" to equipmentJson(e))
    }
    route("DELETE", "api/equipment/*/") {
        val root = equipment(id())
        val gone = generateSequence(setOf(root.id)) { ids ->
            (ids + eq.equipment.values.filter { it.parent in ids }.map { it.id }).takeIf { it.size > ids.size }
        }.last()
        eq.equipment.keys.removeAll(gone)
        eq.photos.values.removeAll { it.equipmentId in gone }
        eq.components.values.removeAll { it.equipmentId in gone }
        eq.welds.values.removeAll { it.equipmentId in gone }
        eq.models.values.removeAll { it.equipmentId in gone }
        eq.specValues.values.removeAll { it.equipmentId in gone }
        ok("message" to "设备已删除")
    }
    route("GET", "api/equipment/*/children/") {
        val e = equipment(id())
        ok("equipments" to eq.equipment.values.filter { it.parent == e.id }.map { equipmentJson(it) })
    }
    route("POST", "api/equipment/*/children/") {
        val p = equipment(id())
        val items = body.getAsJsonArray("children")?.map { it.asJsonObject }.orEmpty()
        if (items.isEmpty()) throw Fail("子设备不能为空")
        val created = items.map { o ->
            Equipment(nextId(), company.id, "", now()).also { it.parent = p.id; it.unit = unitOf(p); editEquipment(it, o); if (it.name.isEmpty()) throw Fail("设备名称不能为空") }
        }
        created.forEach { eq.equipment[it.id] = it }
        ok("message" to "子设备创建成功", "equipments" to created.map { equipmentJson(it) })
    }

    route("POST", "api/equipment/*/photos/") {
        val e = equipment(id())
        val f = file("file") ?: throw Fail("请选择照片")
        val p = Photo(nextId(), e.id, text("name")?.ifBlank { null } ?: f.fileName.orEmpty(), saveFile(f), now())
        eq.photos[p.id] = p
        ok("message" to "照片上传成功", "data" to photoJson(p))
    }
    route("GET", "api/equipment/*/photos/") {
        val e = equipment(id())
        ok("photos" to eq.photos.values.filter { it.equipmentId == e.id }.map(::photoJson))
    }

    route("POST", "api/equipment/*/components/") {
        val e = equipment(id())
        val code = need("code", "部件编号")
        if (eq.components.values.any { it.equipmentId == e.id && it.code == code }) throw Fail("部件编号已存在")
        val c = Component(nextId(), e.id, code, str("name"), str("description")).also { eq.components[it.id] = it }
        ok("message" to "部件创建成功", "data" to componentJson(c))
    }
    route("GET", "api/equipment/*/components/") {
        val e = equipment(id())
        ok("components" to eq.components.values.filter { it.equipmentId == e.id }.map(::componentJson), "active_component_id" to e.activeComponent)
    }
    route("PATCH", "api/components/*/") {
        val c = component(id())
        str("code")?.let { code ->
            if (eq.components.values.any { it !== c && it.equipmentId == c.equipmentId && it.code == code }) throw Fail("部件编号已存在")
            c.code = code.trim().ifEmpty { throw Fail("部件编号不能为空") }
        }
        str("name")?.let { c.name = it }
        str("description")?.let { c.description = it }
        ok("message" to "部件更新成功", "data" to componentJson(c))
    }
    route("DELETE", "api/components/*/") {
        val c = component(id())
        eq.components.remove(c.id)
        eq.equipment[c.equipmentId]?.let { if (it.activeComponent == c.id) it.activeComponent = null }
        eq.welds.values.filter { it.component == c.id }.forEach { it.component = null }
        ok("message" to "部件已删除")
    }
    route("PATCH", "api/equipment/*/active-component/") {
        val e = equipment(id())
        val c = int("component_id")?.let { cid -> component(cid).also { if (it.equipmentId != e.id) throw Fail("部件不属于该设备") } }
        e.activeComponent = c?.id
        ok("message" to if (c == null) "已取消激活部件" else "已激活部件", "data" to componentJson(c))
    }

    route("POST", "api/equipment-photos/*/weld-locations/") {
        val p = photo(id())
        val w = Weld(nextId(), p.id, p.equipmentId, need("weld_number", "焊口编号"),
            str("x_coordinate")?.toFloat() ?: 0f, str("y_coordinate")?.toFloat() ?: 0f, me.id, now())
        w.component = int("component")?.let { component(it).id }
        w.description = str("description")
        eq.welds[w.id] = w
        ok("message" to "焊口创建成功", "data" to weldJson(w))
    }
    route("GET", "api/equipment-photos/*/weld-locations/") {
        val p = photo(id())
        ok("weld_locations" to eq.welds.values.filter { it.photoId == p.id }.map { weldJson(it) })
    }
    route("GET", "api/equipment/*/weld-locations/") {
        val e = equipment(id())
        ok("weld_locations" to eq.welds.values.filter { it.equipmentId == e.id }.map { weldJson(it) })
    }
    route("PATCH", "api/weld-locations/*/") {
        val w = weld(id())
        str("weld_number")?.let { w.number = it.trim().ifEmpty { throw Fail("焊口编号不能为空") } }
        str("x_coordinate")?.let { w.x = it.toFloat() }
        str("y_coordinate")?.let { w.y = it.toFloat() }
        int("component")?.let { w.component = component(it).id }
        str("description")?.let { w.description = it }
        ok("message" to "焊口更新成功", "data" to weldJson(w))
    }
    route("DELETE", "api/weld-locations/*/") {
        eq.welds.remove(weld(id()).id)
        ok("message" to "焊口已删除")
    }

    route("POST", "api/equipment/*/3d-photos/") {
        val e = equipment(id())
        val f = file("file") ?: throw Fail("请选择照片")
        eq.photos3d.getOrPut(e.id) { mutableListOf() } += saveFile(f)
        ok("message" to "照片上传成功")
    }
    route("POST", "api/equipment/*/3d-models/") {
        val e = equipment(id())
        if (eq.photos3d[e.id].isNullOrEmpty()) throw Fail("请先上传建模照片")
        val n = eq.models.values.count { it.equipmentId == e.id } + 1
        val m = Model3D(nextId(), e.id, "${e.name} 3D模型 $n").also { eq.models[it.id] = it }
        ok("message" to "模型生成中", "data" to modelJson(m))
    }
    route("GET", "api/equipment/*/3d-models/") {
        val e = equipment(id())
        ok("data" to eq.models.values.filter { it.equipmentId == e.id }.map(::modelJson))
    }
    route("GET", "api/equipment/*/3d-models/*/") {
        val m = model(id(), id(1))
        // Stand-in build: the model counts as finished from the third poll on.
        if (++m.polls >= 3 && m.fileUrl.isEmpty())
            m.fileUrl = saveBytes("model_${m.id}.obj", "text/plain", "# placeholder model ${m.name}\n".toByteArray())
        ok("data" to modelJson(m))
    }
    route("DELETE", "api/equipment/*/3d-models/*/") {
        eq.models.remove(model(id(), id(1)).id)
        ok("message" to "模型已删除")
    }
}
