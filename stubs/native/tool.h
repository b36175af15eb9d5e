/* Shared by the native stand-ins that hand their work on to a Debian tool (ffmpeg, exiftool):
 * runs the tool with the given arguments (no shell) and returns its exit status, or -1 when it
 * could not be started or did not exit normally. */
#ifndef STUB_TOOL_H
#define STUB_TOOL_H
#include <spawn.h>
#include <sys/wait.h>

extern char **environ;

static int run_tool(char *const argv[]) {
  pid_t pid;
  int status;
  if (posix_spawnp(&pid, argv[0], NULL, NULL, argv, environ) != 0) return -1;
  if (waitpid(pid, &status, 0) < 0 || !WIFEXITED(status)) return -1;
  return WEXITSTATUS(status);
}
#endif
