// 应用服务器替身的一部分：论坛（帖子、回复、附件上传）与动态（feeds，专业类别筛选、回复、处理状态）。
package com.raldetro.stubs

internal class Attachment(val id: Int, val name: String, val size: Long, val url: String, val isImage: Boolean, val createdAt: String)

internal class Post(val id: Int, override val companyId: Int, val author: Int, val title: String, val content: String, val status: String,
                    val attachments: List<Attachment>, val createdAt: String) : Owned {
    var viewCount = 0
    var updatedAt = createdAt
}

internal class Reply(val id: Int, val postId: Int, val author: Int, val content: String, val attachments: List<Attachment>, val createdAt: String)

internal class Feed(val id: Int, override val companyId: Int, val author: Int, val content: String, val category: Int?, val status: String,
                    val attachments: List<Attachment>, val createdAt: String) : Owned {
    var processStatus = "pending"
    var processedBy: Int? = null
    var processedAt: String? = null
    var viewCount = 0
    var updatedAt = createdAt
}

internal class FeedReply(val id: Int, val feedId: Int, val author: Int, val content: String, val createdAt: String)

internal class ForumData {
    val posts = linkedMapOf<Int, Post>()
    val replies = linkedMapOf<Int, Reply>()
    val uploads = linkedMapOf<Int, Attachment>()
    val feeds = linkedMapOf<Int, Feed>()
    val feedReplies = linkedMapOf<Int, FeedReply>()
}

private val IMAGE_EXT = setOf("jpg", "jpeg", "png", "gif", "webp", "bmp")

private fun StubServer.attach(p: Part): Attachment {
    val name = p.fileName?.ifBlank { null } ?: p.name
    val image = p.type?.startsWith("image/") == true || name.substringAfterLast('.', "").lowercase() in IMAGE_EXT
    return Attachment(nextId(), name, p.bytes.size.toLong(), saveFile(p), image, now())
}

private fun attachmentJson(a: Attachment) =
    linkedMapOf("id" to a.id, "name" to a.name, "size" to a.size, "file_url" to a.url, "is_image" to a.isImage, "created_at" to a.createdAt)

private fun StubServer.authorJson(id: Int) = users[id].let {
    linkedMapOf<String, Any?>("author" to id, "author_name" to it?.displayName, "author_username" to it?.username)
}

private fun StubServer.postJson(p: Post) = linkedMapOf<String, Any?>("id" to p.id, "company" to p.companyId) + authorJson(p.author) + linkedMapOf(
    "title" to p.title, "content" to p.content, "status" to p.status, "view_count" to p.viewCount,
    "reply_count" to forum.replies.values.count { it.postId == p.id },
    "attachment_name" to p.attachments.firstOrNull()?.name, "attachment_url" to p.attachments.firstOrNull()?.url,
    "attachments" to p.attachments.map(::attachmentJson), "created_at" to p.createdAt, "updated_at" to p.updatedAt
)

private fun StubServer.replyJson(r: Reply) = linkedMapOf<String, Any?>("id" to r.id, "post" to r.postId) + authorJson(r.author) + linkedMapOf(
    "content" to r.content, "status" to "published",
    "attachment_name" to r.attachments.firstOrNull()?.name, "attachment_url" to r.attachments.firstOrNull()?.url,
    "attachments" to r.attachments.map(::attachmentJson), "created_at" to r.createdAt, "updated_at" to r.createdAt
)

private fun StubServer.feedReplyJson(r: FeedReply) = linkedMapOf<String, Any?>("id" to r.id, "feed" to r.feedId) + authorJson(r.author) +
    linkedMapOf("content" to r.content, "created_at" to r.createdAt, "created_at_display" to display(r.createdAt), "updated_at" to r.createdAt)

private fun StubServer.feedJson(f: Feed): Map<String, Any?> {
    val replies = forum.feedReplies.values.filter { it.feedId == f.id }
    return linkedMapOf<String, Any?>("id" to f.id, "company" to f.companyId) + authorJson(f.author) + linkedMapOf(
        "author_avatar" to users[f.author]?.avatar, "content" to f.content,
        "professional_category" to f.category, "professional_category_name" to sys.profCats[f.category]?.name,
        "status" to f.status, "process_status" to f.processStatus, "processed_by" to f.processedBy,
        "processed_by_name" to users[f.processedBy]?.displayName, "processed_at" to f.processedAt,
        "processed_at_display" to display(f.processedAt), "view_count" to f.viewCount, "like_count" to 0,
        "attachments" to f.attachments.map(::attachmentJson), "replies" to replies.map { feedReplyJson(it) },
        "reply_count" to replies.size, "created_at" to f.createdAt, "created_at_display" to display(f.createdAt),
        "updated_at" to f.updatedAt
    )
}

/** One page of [all] in the list shape both posts and feeds use. */
private fun Call.page(key: String, all: List<Any>): Map<String, Any?> {
    val page = q("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val size = q("page_size")?.toIntOrNull()?.coerceAtLeast(1) ?: 20
    return ok(key to all.drop((page - 1) * size).take(size), "count" to all.size, "page" to page,
        "page_size" to size, "has_next" to (page * size < all.size))
}

private fun Call.post(id: Int?) = ours(s.forum.posts, id, "帖子")
private fun Call.feed(id: Int?) = ours(s.forum.feeds, id, "动态")

internal fun StubServer.forumFeedRoutes() {
    route("GET", "api/forum/posts/") {
        val search = q("search")?.trim().orEmpty()
        val status = q("status")
        page("posts", ours(forum.posts).filter {
            (it.status == "published" || it.author == me.id) && (status.isNullOrEmpty() || it.status == status) &&
                it.title.contains(search, true)
        }.sortedByDescending { it.id }.map { postJson(it) })
    }
    route("POST", "api/forum/posts/") {
        val title = text("title")?.trim()?.ifEmpty { null } ?: throw Fail("标题不能为空")
        val content = text("content")?.trim()?.ifEmpty { null } ?: throw Fail("内容不能为空")
        val p = Post(nextId(), company.id, me.id, title, content, text("status")?.ifBlank { null } ?: "published",
            files("attachments").map { attach(it) }, now())
        forum.posts[p.id] = p
        ok("message" to "发布成功", "post" to postJson(p))
    }
    route("GET", "api/forum/posts/*/") {
        val p = post(id()).apply { viewCount++ }
        ok("post" to postJson(p))
    }
    route("GET", "api/forum/posts/*/replies/") {
        val p = post(id())
        ok("replies" to forum.replies.values.filter { it.postId == p.id }.map { replyJson(it) })
    }
    route("POST", "api/forum/posts/*/replies/") {
        val p = post(id())
        val content = text("content")?.trim()?.ifEmpty { null } ?: throw Fail("回复内容不能为空")
        val r = Reply(nextId(), p.id, me.id, content, files("attachments").map { attach(it) }, now())
        forum.replies[r.id] = r
        p.updatedAt = r.createdAt
        ok("message" to "回复成功", "reply" to replyJson(r))
    }
    route("POST", "api/forum/attachments/upload/") {
        val a = attach(file("file") ?: throw Fail("请选择文件")).also { forum.uploads[it.id] = it }
        ok("message" to "上传成功", "attachment" to attachmentJson(a).apply { remove("is_image") })
    }

    route("GET", "api/feeds/") {
        val category = q("professional_category_id")?.toIntOrNull()
        val mine = q("filter_by_my_profession") != "false" && me.profCats.isNotEmpty()
        page("feeds", ours(forum.feeds).filter {
            (it.status == "published" || it.author == me.id) && when {
                category != null -> it.category == category
                mine -> it.category == null || it.category in me.profCats
                else -> true
            }
        }.sortedByDescending { it.id }.map { feedJson(it) })
    }
    route("POST", "api/feeds/") {
        val content = text("content")?.trim()?.ifEmpty { null } ?: throw Fail("动态内容不能为空")
        val category = text("professional_category_id")?.trim()?.ifEmpty { null }?.let { c -> sys.profCats.find(c.toIntOrNull(), "专业类别").id }
        val f = Feed(nextId(), company.id, me.id, content, category, text("status")?.ifBlank { null } ?: "published",
            files("attachments").map { attach(it) }, now())
        forum.feeds[f.id] = f
        ok("message" to "发布成功", "feed" to feedJson(f))
    }
    route("GET", "api/feeds/*/") {
        val f = feed(id()).apply { viewCount++ }
        ok("feed" to feedJson(f))
    }
    route("POST", "api/feeds/*/replies/") {
        val f = feed(id())
        val r = FeedReply(nextId(), f.id, me.id, need("content", "回复内容"), now()).also { forum.feedReplies[it.id] = it }
        ok("message" to "回复成功", "reply" to feedReplyJson(r))
    }
    route("PATCH", "api/feeds/*/process-status/") {
        val f = feed(id())
        f.processStatus = need("process_status", "处理状态")
        f.processedBy = if (f.processStatus == "pending") null else me.id
        f.processedAt = if (f.processStatus == "pending") null else now()
        f.updatedAt = now()
        ok("message" to "处理状态已更新", "feed" to feedJson(f))
    }
    route("DELETE", "api/feeds/*/") {
        val f = feed(id())
        forum.feeds.remove(f.id)
        forum.feedReplies.values.removeAll { it.feedId == f.id }
        ok("message" to "动态已删除")
    }
}
