// Stand-in for the image hosts (TMDB's image.tmdb.org, MyAnimeList's CDN, the sports, ScoreBat, GIF and OTT logo hosts,
// and the covers and avatars other stand-ins name): every image path is answered with a small PNG of one solid
// colour made from the path, so images show and differ.
package com.lanrelin.plus.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

object ImageStub {
    val HOSTS = listOf("image.tmdb.org", "cdn.myanimelist.net", "img.streamhub.example", "img.scorebat.example", "media.giphy.example",
        "media.streaming.example")

    fun handle(r: StubRequest): StubReply {
        val rgb = Color.HSBtoRGB((r.path.hashCode() and 0xFFFF) / 65536f, 0.6f, 0.8f)
        val image = BufferedImage(20, 30, BufferedImage.TYPE_INT_RGB).apply { setRGB(0, 0, 20, 30, IntArray(20 * 30) { rgb }, 0, 20) }
        val png = ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        return StubReply(200, "", "image/png", png)
    }
}
