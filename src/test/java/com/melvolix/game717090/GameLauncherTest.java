/*
 * Checks three things at start-up: the page template ends up under the activity's external cache
 * folder, it holds the page's install-state function, and it is the first URL the WebView loads.
 */
package com.melvolix.game717090;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class GameLauncherTest extends AppTestBase
{
	@Test
	public void startPutsTheTemplateInTheCacheAndLoadsIt() throws Exception
	{
		Page page = new Page();

		File template = new File(GLCache.kCacheFilePath_MainActivityTemplate);
		assertTrue(template.getPath().startsWith(page.activity.getExternalCacheDir().getPath()));
		assertTrue(new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8).contains("function glUpdateGameInstallState("));
		// Index 0 means the template is loaded before any javascript: call reaches the page.
		assertEquals("file://" + template.getPath(), page.loadedURLs().get(0));
	}
}
