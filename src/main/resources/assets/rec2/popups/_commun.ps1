# Shared start of every REC 2 pop-up: Windows Forms, the texts from REC2_T_*, and a timer that closes
# the window when the game (REC2_PID) is gone.
Add-Type -AssemblyName System.Windows.Forms
Add-Type -AssemblyName System.Drawing
[System.Windows.Forms.Application]::EnableVisualStyles()

function T([string]$name) {
    return [Environment]::GetEnvironmentVariable("REC2_T_" + $name)
}

$gamePid = [int]$env:REC2_PID

function New-Popup([string]$title, [int]$width, [int]$height) {
    $form = New-Object System.Windows.Forms.Form
    $form.Text = $title
    $form.Size = New-Object System.Drawing.Size($width, $height)
    $form.StartPosition = "CenterScreen"
    $form.FormBorderStyle = "FixedDialog"
    $form.MaximizeBox = $false
    $form.MinimizeBox = $false
    $form.TopMost = $true
    $watch = New-Object System.Windows.Forms.Timer
    $watch.Interval = 1000
    $watch.Add_Tick({
        if (-not (Get-Process -Id $gamePid -ErrorAction SilentlyContinue)) { $form.Close() }
    })
    $watch.Start()
    return $form
}

function Add-Label($form, [string]$text, [int]$x, [int]$y, [int]$w, [int]$h) {
    $label = New-Object System.Windows.Forms.Label
    $label.Text = $text
    $label.Location = New-Object System.Drawing.Point($x, $y)
    $label.Size = New-Object System.Drawing.Size($w, $h)
    $form.Controls.Add($label)
    return $label
}

function Add-Button($form, [string]$text, [int]$x, [int]$y, $onClick) {
    $button = New-Object System.Windows.Forms.Button
    $button.Text = $text
    $button.Location = New-Object System.Drawing.Point($x, $y)
    $button.Size = New-Object System.Drawing.Size(80, 26)
    $button.Add_Click($onClick)
    $form.Controls.Add($button)
    return $button
}
