/*
 * Tests how content JSON is parsed into typed content objects. One test copies five resource files
 * into a ResourceManager's numbered content files and checks a sample of fields for each content
 * type. The other tests build JSON text through content and ar3d, which pass it to parse. parse
 * writes the text to a temporary file and returns the parse Result. Those tests then check default
 * values, which inputs fail, and which exception type an unknown name gives.
 */
package com.welterel.areader

import com.welterel.areader.android.ResourceManager
import jp.co.torrerix.kaja.Json
import jp.co.torrerix.kaja.JsonException
import jp.co.torrerix.kotres.Result
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Robolectric for org.json, which Json.parse hands the text to.
@RunWith(RobolectricTestRunner::class)
class ContentTest {
    /**
     * Each test gets a fresh temporary folder, which holds both the copied content files and the
     * JSON files written by parse.
     */
    @get:Rule val folder = TemporaryFolder()
    /**
     * Localized values are looked up with a list of languages, and this list asks for English.
     */
    private val en = listOf(Language.English)

    @Test fun resourceManagerReadsEveryContentType() {
        // The manager's root is the fresh temporary folder, so it starts with no content files.
        val manager = ResourceManager(folder.root)
        // Resource i is written to content file i + 1, which is why ar3d is content 1, movie is 2,
        // vr is 3, action is 4 and special is 5 below.
        listOf("ar3d", "movie", "vr", "action", "special").forEachIndexed { i, name ->
            javaClass.getResourceAsStream("contents/$name.json")!!.use { it.copyTo(manager.contentFile(i + 1).outputStream()) }
        }

        val ar3d = manager.content(1) as AR3DContent
        assertEquals("太陽系", ar3d.name[listOf(Language.Japanese)])
        val button = ar3d.buttons.single()
        assertEquals(listOf(Point(0.9, 0.1), Point(0.5, 0.5)), listOf(button.position, button.referencePoint))
        assertEquals(0.1, (button.size as Button.Size.Width).value, 0.0)
        assertEquals("https://example.com/", (button.action as WebPageAction).url[en])
        val target = ar3d.target as AR3DContent.Target.TexturedRect
        assertEquals(listOf("page.jpg", AR3DContent.Target.Mode.White), listOf(target.resourceName[en], target.mode))
        // Destructuring takes the first two CG objects, a sphere and then a node.
        val (sphere, node) = ar3d.cgObjects
        assertEquals(listOf(32, 16), (sphere as CGObject.Sphere).let { listOf(it.numberOfSlices, it.numberOfStacks) })
        assertEquals(Vector3(listOf(0.0, 1.0, 0.0)), (sphere.animation as CGObject.Animation.Rotation).axis)
        assertEquals(0.1, node.transformation.matrix[2][3], 0.0)
        val rect = (node as CGObject.Node).children.single() as CGObject.Rect
        assertEquals(CGObject.Visibility(true, false), rect.visibility)
        // Color components are bytes, so 255 reads back as -1 and 128 reads back as -128.
        assertEquals(Color(-1, -1, -1, -128), (rect.texture as CGObject.Texture.Color).color)
        assertEquals("spin", ((ar3d.event as AR3DContent.Event.Tap).action as AR3DContent.Event.Action.Special).identifier)
        assertEquals(listOf(0.25, 2.0, true), listOf(ar3d.minScale, ar3d.maxScale, ar3d.lighting?.always))
        assertEquals(AR3DContent.ContentSelectionType.Switch, ar3d.contentSelectionType)

        val movie = manager.content(2) as MovieContent
        assertEquals("intro_ja.mp4", movie.resourceName[listOf(Language.Japanese)])
        assertEquals("Install?", (movie.action as AppAction).apps.getValue(Platform.Android).single().message!![en])

        val vr = manager.content(3) as VRContent
        assertEquals(listOf(true, false), listOf(vr.initialPartSelectable, vr.partSelectable))
        val part = vr.parts.single()
        assertEquals(VRContent.Part.SupportedMode.Both, part.supportedMode)
        assertEquals("hall", (part.completion!!.action as PartAction).partId)
        val focus = part.focuses!!.single()
        val point = focus.point as VRContent.Part.Focus.Point.Binocular
        assertEquals(listOf(0.25, 0.3, 0.5, 10.0), listOf(point.xLeft, point.xRight, point.y, point.allowableAngle))
        assertEquals(PlayerAction.Type.Pause, (focus.action as PlayerAction).controlType)

        val action = manager.content(4) as ActionContent
        assertEquals("Cancel", action.alert!!.cancel!![en])
        val alertAction = action.action as AlertAction
        assertNull(alertAction.alert.cancel)
        assertTrue((alertAction.action as WebPageAction).externalBrowserForbidden)

        val special = manager.content(5) as SpecialContent
        assertEquals("Cosmic", special.identifier)
        assertEquals("space.mp4", special.additionalResourceNames.single()[en])
    }

    /**
     * Writes json to a new file in the folder and parses that file, returning the content's Result
     * instead of throwing.
     */
    private fun parse(json: String): Result<Content, JsonException> =
        Json.parse(folder.newFile().apply { writeText(json) }).content

    /**
     * Supplies the keys every content needs; keys is inserted after name with a comma already in
     * place, so it must be non-empty JSON members.
     */
    private fun content(type: String, keys: String) =
        parse("""{"type": "$type", "remoteDirectoryUrl": "u/", "localDirectoryName": "1", "name": {"en": "n"}, $keys}""")

    /**
     * objects is the inside of the cgObjects array, and keys is appended directly after it, so
     * keys must begin with a comma or be empty.
     */
    private fun ar3d(objects: String = RECT, keys: String = "") =
        content("AR3D", """"target": {"type": "CodedRect"}, "cgObjects": [$objects]$keys""")

    /**
     * When an assertion fails, the message #i names the argument that did not fail.
     */
    private fun assertFails(vararg results: Result<Content, JsonException>) =
        results.forEachIndexed { i, it -> assertTrue("#$i", it is Result.Failure) }

    @Test fun optionalKeysTakeTheirDefaults() {
        val plain = ar3d().value as AR3DContent
        // A content whose only object is an image rect and that has no event key gets a double-tap
        // event whose action is the viewer.
        assertTrue((plain.event as AR3DContent.Event.DoubleTap).action is AR3DContent.Event.Action.Viewer)
        assertNotNull((ar3d("$MOVIE, $RECT").value as AR3DContent).event)
        // Only movie rects (or none): no event; a JSON null: no event, whatever the objects.
        assertNull((ar3d(MOVIE).value as AR3DContent).event)
        assertNull((ar3d("").value as AR3DContent).event)
        // lighting: null is accepted here, unlike lighting: true in the failure test.
        assertNull((ar3d(keys = """, "event": null, "lighting": null""").value as AR3DContent).event)

        // Omitted keys give an identity viewer transformation, scales from 0.5 to 2.0, no
        // lighting, no alert and an empty button list.
        assertEquals(listOf(Matrix4x4.identity, 0.5, 2.0, null, null, emptyList<Button>()),
            listOf(plain.viewerTransformation, plain.minScale, plain.maxScale, plain.lighting, plain.alert, plain.buttons))
        val rect = plain.cgObjects.single()
        assertEquals(listOf(0, true, CGObject.Visibility(), null), listOf(rect.numberOfLoops, rect.lighted, rect.visibility, rect.animation))
        // A VR part with only its required keys: both selectable flags default to true, loops
        // default to 0 and focuses default to null.
        val vr = content("VR", """"parts": [{"id": "p", "resourceName": {"en": "p.mp4"}, "resourceType": "Monocular",
            "initialVisualStyle": "Monocular", "supportedMode": "Monocular"}]""").value as VRContent
        assertEquals(listOf(true, true, 0, null), listOf(vr.initialPartSelectable, vr.partSelectable, vr.parts[0].numberOfLoops, vr.parts[0].focuses))
    }

    /**
     * The cases in order are missing name, missing additionalResourceNames, missing cgObjects, an
     * image texture without resourceName, a node whose second child has no texture, and a VR part
     * without id; then come bad optional values and an unknown target mode.
     */
    @Test fun missingRequiredOrBadOptionalKeysFailTheContent() {
        assertFails(
            parse("""{"type": "Special", "remoteDirectoryUrl": "u/", "localDirectoryName": "1", "identifier": "x", "additionalResourceNames": []}"""),
            content("Special", """"identifier": "x""""),
            content("AR3D", """"target": {"type": "CodedRect"}"""),
            ar3d("""{"type": "Rect", "name": {"en": "r"}, "texture": {"type": "Image"}}"""),
            ar3d("""{"type": "Node", "name": {"en": "n"}, "children": [$RECT, {"type": "Rect", "name": {"en": "r"}}]}"""),
            content("VR", """"parts": [{"resourceName": {"en": "p.mp4"}, "resourceType": "Monocular", "initialVisualStyle": "Monocular", "supportedMode": "Both"}]"""),
            // An optional key that is present must be valid.
            ar3d(keys = """, "minScale": "big""""),
            ar3d(keys = """, "lighting": true"""),
            content("AR3D", """"target": {"type": "TexturedRect", "resourceName": {"en": "t.png"}, "mode": "Grey"}, "cgObjects": []"""))
        // This differs from the second failing case only by additionalResourceNames, so that key
        // alone was what made the case fail.
        assertTrue(content("Special", """"identifier": "x", "additionalResourceNames": []""").value is SpecialContent)
    }

    /**
     * Unknown type names for a content, CG object, texture, action or app platform give
     * IllegalTypeNameException, and an unknown language key gives IllegalValueException; an
     * unknown target type is only checked to fail.
     */
    @Test fun unknownNamesFail() {
        assertTrue(content("Book", """"identifier": "x"""").exception is IllegalTypeNameException)
        assertTrue(ar3d("""{"type": "Cube", "name": {"en": "c"}}""").exception is IllegalTypeNameException)
        assertTrue(ar3d("""{"type": "Rect", "name": {"en": "r"}, "texture": {"type": "Video"}}""").exception is IllegalTypeNameException)
        assertTrue(content("Action", """"action": {"type": "Phone"}""").exception is IllegalTypeNameException)
        assertTrue(content("Action", """"action": {"type": "App", "apps": {"Windows": []}}""").exception is IllegalTypeNameException)
        assertTrue(ar3d(keys = """, "navigationMessage": {"fr": "x"}""").exception is IllegalValueException)
        assertFails(content("AR3D", """"target": {"type": "Cube"}, "cgObjects": []"""))
    }

    @Test fun colorsMustBeIntegersFrom0To255() {
        // backgroundColor is appended to an otherwise valid AR3D content, so only red varies
        // between the cases.
        fun withRed(red: String) = ar3d(keys = """, "backgroundColor": {"red": $red, "green": 0, "blue": 128, "alpha": 255}""")
        // The JSON values 255 and 128 come back as the bytes -1 and -128.
        assertEquals(Color(-1, 0, -128, -1), (withRed("255").value as AR3DContent).backgroundColor)
        assertEquals(0.toByte(), (withRed("0").value as AR3DContent).backgroundColor!!.red)
        // Out-of-range integers fail, and so do a decimal, a string and null.
        assertFails(withRed("256"), withRed("-1"), withRed("1.0"), withRed("\"1\""), withRed("null"))
    }

    companion object {
        /**
         * A valid image rect, used as ar3d's default and only CG object.
         */
        const val RECT = """{"type": "Rect", "name": {"en": "r"}, "texture": {"type": "Image", "resourceName": {"en": "r.png"}}}"""
        /**
         * A rect with a movie texture, used to check which objects produce the default event.
         */
        const val MOVIE = """{"type": "Rect", "name": {"en": "m"}, "texture": {"type": "Movie", "resourceName": {"en": "m.webm"}, "hasAlpha": false}}"""
    }
}
